/*
 * Gives each player their own boss bar, kept in a map keyed by player UUID. Once initializeEvents
 * has been called with an instance event node, spawn and disconnect listeners show and hide a
 * player's bar. Changes made through name, color, progress or overlay reach every stored bar,
 * while modifyPerPlayer changes only one player's bar.
 */
package com.ralritro.engine.ui.bossbar

import com.ralritro.engine.api.event.EventUtil.addListener
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import net.minestom.server.entity.Player
import net.minestom.server.event.EventNode
import net.minestom.server.event.player.PlayerDisconnectEvent
import net.minestom.server.event.player.PlayerSpawnEvent
import net.minestom.server.event.trait.InstanceEvent
import java.util.UUID

class PerPlayerBossBar : HandledBossBar() {
    private val bars: MutableMap<UUID, BossBar> = mutableMapOf()

    fun initializeEvents(events: EventNode<InstanceEvent>) {
        events.addListener(PlayerSpawnEvent::class) { event ->
            show(event.player)
        }

        events.addListener(PlayerDisconnectEvent::class) { event ->
            hide(event.player)
        }
    }

    override fun show(audience: Audience, name: Component?) {
        // On a second show, such as a respawn, this removes the player from their old bar before a
        // new one replaces it in the map.
        hide(audience)

        // Audiences that are not players have no UUID to key on, so they get no bar.
        if (audience is Player) {
            val bar = createBar()
            if (name != null) {
                bar.name(name)
            }

            bar.addViewer(audience)

            bars[audience.uuid] = bar
        }
    }

    override fun hide(audience: Audience) {
        if (audience is Player) {
            bars.remove(audience.uuid)?.removeViewer(audience)
        }
    }

    /**
     * @see [modifyPerPlayer]
     */
    fun namePerPlayer(player: Player, name: Component) = modifyPerPlayer(player) { it.name(name) }

    /**
     * Modifies a [BossBar] for a single [player].
     */
    fun modifyPerPlayer(player: Player, action: (BossBar) -> Unit) {
        val bar = bars[player.uuid]
        // Does nothing for a player who has no stored bar.
        if (bar != null) {
            action(bar)
        }
    }

    /**
     * Modifies all boss bars.
     */
    override fun modify(action: (BossBar) -> Unit) {
        bars.values.forEach { bar -> action(bar) }
    }
}
