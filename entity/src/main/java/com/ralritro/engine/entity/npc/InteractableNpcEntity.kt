/*
 * NPC that runs interact() when a player clicks it, at most once per cooldown window per player.
 * Its own aliveTicks serves as the clock.
 */
package com.ralritro.engine.entity.npc

import net.minestom.server.entity.Player
import net.minestom.server.entity.PlayerSkin

open class InteractableNpcEntity(
    name: String,
    skin: PlayerSkin,
) : NpcEntity(
    name,
    skin,
),
    Interactable {
    /**
     * 10 * 20 = 200 ticks.
     */
    open val cooldownHandler = InteractCooldownHandler(10 * 20)

    override fun tick(time: Long) {
        super.tick(time)
        cooldownHandler.tick(aliveTicks)
    }

    override fun interactInternal(player: Player) {
        // The swing plays on every click, even while the cooldown blocks the action.
        player.swingMainHand()

        if (cooldownHandler.isCoolingDown(player)) return
        interact(player)
        // Reset runs after interact(), so if interact() throws, the player gets no cooldown.
        cooldownHandler.reset(player, aliveTicks)
    }

    open fun interact(player: Player) {
    }
}
