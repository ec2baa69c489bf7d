package com.ralritro.engine.team.event

import net.minestom.server.entity.Player
import net.minestom.server.event.trait.EntityInstanceEvent
import net.minestom.server.event.trait.PlayerEvent
import net.minestom.server.scoreboard.Team

/**
 * An event called when a player's team is set up for a viewer.
 */
data class ClientTeamEvent(
    private val _player: Player,
    val viewer: Player,
    val meta: Team,
) : PlayerEvent, EntityInstanceEvent {
    /**
     * PlayerEvent requires a getPlayer() method, so the player is kept private and returned here.
     */
    override fun getPlayer() = _player
}
