/*
 * Decoded authentication result, flattened into an Account with the user's id, name, admin flag
 * and both tokens.
 */
package com.calvetro.app.data

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any is missing.
 */
@Serializable
internal data class AuthResponse(
    val user: ApiUser,
    val accessToken: String,
    val refreshToken: String,
) {
    fun toAccount() = Account(
        userId = user.id,
        username = user.username,
        isAdmin = user.isAdmin,
        accessToken = accessToken,
        refreshToken = refreshToken,
    )
}
