/*
 * Tracks a current round against a maximum.
 */
package com.ralritro.engine.game.handler

interface RoundHandler {
    var round: Int
    val maxRounds: Int

    val isLastRound: Boolean
        get() = round == maxRounds

    /**
     * Post-increment: round 3 returns 3 and leaves round at 4.
     */
    fun incrementRound(): Int = round++
}
