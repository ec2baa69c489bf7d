/*
 * Tracks spectating players in a set and gives them a flying adventure-mode state;
 * initializeEvents clears that state when a player leaves the instance and screens projectile hits
 * on spectators.
 */
package com.ralritro.engine.game.handler

import com.ralritro.engine.api.event.EventUtil.addListener
import com.ralritro.engine.api.event.EventUtil.cancelIf
import net.minestom.server.entity.GameMode
import net.minestom.server.entity.Player
import net.minestom.server.entity.attribute.Attribute
import net.minestom.server.event.EventNode
import net.minestom.server.event.entity.projectile.ProjectileCollideWithEntityEvent
import net.minestom.server.event.instance.RemoveEntityFromInstanceEvent
import net.minestom.server.event.trait.EntityEvent
import net.minestom.server.event.trait.InstanceEvent

class SpectatorHandler {

    /**
     * Membership here is the only record of spectating that isSpectating and isSpectator read, so
     * every mode change must update it.
     */
    private val spectators = mutableSetOf<Player>()

    fun initializeEvents(events: EventNode<InstanceEvent>) {
        // Any player leaving the instance goes to stopSpectate, even a non-spectator, for whom the
        // set removal changes nothing.
        events.addListener(RemoveEntityFromInstanceEvent::class) { event ->
            val player = event.entity as? Player
                ?: return@addListener
            stopSpectate(player)
        }

        events.cancelIf(ProjectileCollideWithEntityEvent::class) { event ->
            val target = event.target as? Player
                ?: return@cancelIf false
            spectators.contains(target)
        }
    }

    fun startSpectate(player: Player) {
        spectators.add(player)
        player.gameMode = GameMode.ADVENTURE
        player.isAllowFlying = true
        player.isFlying = true
        player.health = player.getAttributeValue(Attribute.MAX_HEALTH).toFloat()
    }

    fun stopSpectate(player: Player) {
        player.isAllowFlying = false
        player.isFlying = false
        player.gameMode = GameMode.ADVENTURE
        spectators.remove(player)
    }

    fun isSpectating(player: Player) = player in spectators

    fun isSpectator(event: EntityEvent): Boolean {
        val player = event.entity as? Player
            ?: return false
        return player in spectators
    }
}
