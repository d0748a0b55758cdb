package com.calvetro.app.data

import kotlinx.serialization.Serializable

/** How the player spells: by swiping across coins or by tapping them one at a time. */
@Serializable
enum class InputMode { SWIPE, TAP }
