package com.calvetro.app.ui.home

import com.calvetro.app.data.Repository

/**
 * If logout throws, onSignedOut never runs and the screen stays.
 */
internal suspend fun signOut(repo: Repository, onSignedOut: () -> Unit) {
    // Tell the backend first, then navigate away.
    repo.api.logout()
    onSignedOut()
}
