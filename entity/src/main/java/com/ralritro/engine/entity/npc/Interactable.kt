package com.ralritro.engine.entity.npc

import com.ralritro.engine.api.event.EventUtil.addListener
import net.minestom.server.MinecraftServer
import net.minestom.server.entity.Player
import net.minestom.server.entity.PlayerHand
import net.minestom.server.event.player.PlayerEntityInteractEvent

/**
 * Entities implementing this receive interactInternal from the global listener set up in
 * initialize.
 */
interface Interactable {
    /**
     * Internal handler for initial interaction, should not be called externally other than triggers
     */
    fun interactInternal(player: Player)

    companion object {

        /**
         * The trigger: a player's interaction with an interactable entity, once per click.
         */
        fun initialize() {
            val events = MinecraftServer.getGlobalEventHandler()
            events.addListener(PlayerEntityInteractEvent::class) {
                // The client sends an interaction for each hand, so only MAIN is kept, giving one
                // call per click; targets that are not Interactable are ignored.
                if (it.hand == PlayerHand.MAIN) (it.target as? Interactable)?.interactInternal(it.player)
            }
        }
    }
}
