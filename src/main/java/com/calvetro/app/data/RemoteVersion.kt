/*
 * Serializable record holding a remote release's integer code, name and apk string.
 */
package com.calvetro.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteVersion(
    val code: Int,
    val name: String,
    val apk: String
)
