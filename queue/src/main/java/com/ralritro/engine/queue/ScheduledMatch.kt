package com.ralritro.engine.queue

import net.minestom.server.entity.Player

class ScheduledMatch<T : QueueConfig>(
    /**
     * The match configuration settings.
     */
    val config: T,
    val playerMap: MutableMap<Player, QueuedPlayer>,
    /**
     * The tick at which the match is expected to begin.
     */
    var readyAtTick: Long
) {
    /**
     * Read from playerMap anew on every access, never stored apart from it.
     */
    val players: Set<Player> get() {
        return playerMap.keys
    }

    fun getQueuedPlayers(): Collection<QueuedPlayer> {
        return playerMap.values
    }
}
