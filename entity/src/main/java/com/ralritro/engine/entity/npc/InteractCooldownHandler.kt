/*
 * Records, per player UUID, the tick of their last reset. A player counts as cooling down until
 * tick() drops their entry.
 */
package com.ralritro.engine.entity.npc

import java.util.UUID

import net.minestom.server.entity.Player

class InteractCooldownHandler(
    val cooldownTime: Long,
) {
    private val cooldowns = mutableMapOf<UUID, Long>()

    fun tick(tick: Long) {
        // An entry is dropped once strictly more than cooldownTime has passed. With 200 and a
        // reset at 50, it stays at tick 250 and is dropped at 251.
        cooldowns.entries.removeIf { tick - it.value > cooldownTime }
    }

    fun reset(
        player: Player,
        tick: Long,
    ) {
        cooldowns[player.uuid] = tick
    }

    /**
     * Only presence counts, so an expired entry still blocks until the next tick() call.
     */
    fun isCoolingDown(player: Player): Boolean = cooldowns.containsKey(player.uuid)
}
