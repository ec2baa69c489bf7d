/*
 * Keeps running scores per participant, where a negative score marks elimination; addScore skips
 * marked entries and activeParticipants filters them out.
 */
package com.ralritro.engine.tournament

import java.util.UUID

open class Tournament(
    val id: UUID = UUID.randomUUID(),
    val participants: List<UUID>,
    val scores: MutableMap<UUID, Long> = participants.associateWith { 0L }.toMutableMap(),
    var roundIndex: Int = 0,
) {
    fun addScore(participant: UUID, amount: Long) {
        if ((scores[participant] ?: 0L) < 0L) return // eliminated participants keep their marker
        scores[participant] = (scores[participant] ?: 0L) + amount
    }

    // Eliminated participants are marked with a negative score.
    fun eliminate(participant: UUID) {
        scores[participant] = -1L
    }

    // Keeps list order: scores A=5, B=-1, C=0 yield [A, C]; ids absent from scores count as
    // active.
    val activeParticipants: List<UUID>
        get() = participants.filter { (scores[it] ?: 0L) >= 0L }
}
