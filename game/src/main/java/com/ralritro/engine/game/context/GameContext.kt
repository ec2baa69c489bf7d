/*
 * Holds a game's participants, creation reason and config, and stamps the start time when it is
 * constructed.
 */
package com.ralritro.engine.game.context

import com.ralritro.engine.game.GameCreationReason
import com.ralritro.engine.game.config.GameConfig
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import net.minestom.server.MinecraftServer
import net.minestom.server.entity.Player

@OptIn(ExperimentalTime::class)
data class GameContext<C : GameConfig<C>>(
    val participants: Collection<UUID>,
    val creationReason: GameCreationReason,
    val config: C
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and toString, and copy() records
     * a fresh time.
     */
    val startedAt: Instant = Clock.System.now()

    fun collectOnlineParticipants(): List<Player> {
        val manager = MinecraftServer.getConnectionManager()
        // Offline UUIDs are dropped, so the list can be shorter than participants, or empty.
        return participants.mapNotNull { manager.getOnlinePlayerByUuid(it) }
    }
}
