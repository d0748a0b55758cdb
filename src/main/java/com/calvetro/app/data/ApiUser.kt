package com.calvetro.app.data

import kotlinx.serialization.Serializable

/**
 * A user as returned by the API.
 * [isAdmin] defaults to `false` when it is absent.
 */
@Serializable internal data class ApiUser(
    val id: String,
    val username: String,
    val isAdmin: Boolean = false
)
