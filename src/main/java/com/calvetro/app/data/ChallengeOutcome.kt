package com.calvetro.app.data

/** A challenge's standing from this player's side; see [Challenge.outcome]. */
enum class ChallengeOutcome { YOUR_TURN, WAITING, WON, LOST, DRAW }
