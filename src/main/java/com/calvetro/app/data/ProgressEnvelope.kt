package com.calvetro.app.data

import kotlinx.serialization.Serializable

/** A snapshot of the user's synced progress rows. */
@Serializable
data class ProgressEnvelope(val progress: List<SyncedProgress>)
