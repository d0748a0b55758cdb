/*
 * Holds a user's id, name, admin flag and token pair as one record.
 */
package com.calvetro.app.data

import kotlinx.serialization.Serializable

/**
 * Input without isAdmin still decodes, with isAdmin set to false.
 */
@Serializable
data class Account(
    val userId: String,
    val username: String,
    val isAdmin: Boolean = false,
    val accessToken: String,
    val refreshToken: String
)
