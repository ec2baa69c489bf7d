/*
 * Records each round's winner and gives that team one point.
 */
package com.ralritro.engine.team.score

import com.ralritro.engine.team.Team

class TeamRoundScores : TeamScores() {
    private val roundWinners = mutableMapOf<Int, Team?>()

    fun addRound(round: Int, team: Team?) {
        // A null team stores the round without a point; reusing a round number replaces the winner
        // but keeps the earlier point.
        team?.let { add(it) }
        roundWinners[round] = team
    }

    fun getWinner(round: Int): Team? {
        return roundWinners[round]
    }

    fun getRoundWinners(): Map<Int, Team?> {
        return roundWinners.toMap()
    }
}
