package com.ralritro.engine.tournament

import java.util.UUID

/**
 * Tracks which expected instances have reported back in a tournament round
 * and reports when all have responded.
 */
class TournamentParticipantTracker(expectedInstanceIds: Set<UUID>) {

    private val pendingInstances: MutableSet<UUID> = expectedInstanceIds.toMutableSet()

    /**
     * Records that an instance has completed. Returns `true` when every
     * expected instance has reported.
     */
    fun record(instanceId: UUID): Boolean {
        // Unknown or repeated IDs return false, so completion is reported only once; an empty
        // expected set never reports it.
        if (!pendingInstances.contains(instanceId)) return false
        pendingInstances.remove(instanceId)
        return pendingInstances.isEmpty()
    }
}
