/*
 * Serializable value that pairs a username with a puzzle id.
 */
package com.calvetro.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class NewChallenge(val username: String, val puzzleId: String)
