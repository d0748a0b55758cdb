package com.calvetro.app.data

/** Phases of an in-app update. */
sealed interface UpdateStage {
    data object Idle : UpdateStage
    /**
     * Data class equality means two Downloading stages are equal only when their percent values
     * match.
     */
    data class Downloading(val percent: Int) : UpdateStage

    /** Waiting for a permission before [version] can be installed. */
    data class NeedsPermission(val version: RemoteVersion) : UpdateStage
    data object Installing : UpdateStage
    data class Failed(val message: String) : UpdateStage
}
