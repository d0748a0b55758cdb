package com.calvetro.app.data

import kotlinx.serialization.Serializable

/** Request body carrying a refresh token. */
@Serializable
internal data class RefreshRequest(val refreshToken: String)
