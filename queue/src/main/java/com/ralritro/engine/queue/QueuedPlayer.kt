package com.ralritro.engine.queue

import net.minestom.server.entity.Player
import java.util.UUID

/**
 * Data class representing a [player] who has been added to a [QueueHandler]
 *
 * @param player The player to add to the queue
 * @param queuedAtTick the tick at which [player] was added to the queue
 * @param intent the [QueueIntent] that the player wants to fulfill
 * @param groupId an optional groupId to represent the GUID of a group that this player was queued up
 *  with, if applicable.
 */
data class QueuedPlayer(
    val player: Player,
    val queuedAtTick: Long,
    val intent: QueueIntent,
    val groupId: UUID? = null
) {
    /**
     * Replaces the data-class form, so string templates and joined lists show only the player's
     * username.
     */
    override fun toString(): String {
        return player.username
    }
}
