/*
 * Builds one player's scoreboard team and sends it to individual viewers. The team has the
 * player's username as its only member and is keyed by the player's UUID string. Create and update
 * calls reset the team's display settings to defaults, then fire a ClientTeamEvent so listeners
 * can adjust the shared team for that viewer before its packet is built.
 */
package com.ralritro.engine.team.client

import com.ralritro.engine.team.event.ClientTeamEvent
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.minestom.server.entity.Player
import net.minestom.server.event.EventDispatcher
import net.minestom.server.network.packet.server.play.TeamsPacket

/**
 * Handles the sending of packets for a team to a client.
 */
class ClientTeamHandler(
    val player: Player,
) {
    /**
     * The name of the team, taken from the player's UUID.
     */
    private val name = player.uuid.toString()

    /**
     * The team data sent to clients.
     * Contains only this handler's player.
     */
    private val team = ClientTeam(name).apply {
        addMember(player.username)
    }

    /**
     * Restores the defaults of hidden name tags, no collision, white colour and empty affixes.
     * This clears edits a listener made for an earlier viewer, because a single team object is
     * reused.
     */
    fun setupTeam() {
        team.teamDisplayName = Component.text(player.username)
        team.friendlyFlags = 0
        team.nameTagVisibility = TeamsPacket.NameTagVisibility.NEVER
        team.collisionRule = TeamsPacket.CollisionRule.NEVER
        team.teamColor = NamedTextColor.WHITE
        team.prefix = Component.empty()
        team.suffix = Component.empty()
    }

    fun setupTeamForViewer(viewer: Player) {
        setupTeam()
        // Listeners receive the shared team as the event's meta, and their changes end up in the
        // packet sent next.
        EventDispatcher.call(ClientTeamEvent(player, viewer, team))
    }


    fun sendTeamCreate(viewer: Player) {
        setupTeamForViewer(viewer)
        viewer.sendPacket(team.createTeamsCreationPacket())
    }

    fun sendTeamDestroy(viewer: Player) {
        viewer.sendPacket(team.createTeamDestructionPacket())
    }

    fun sendTeamUpdate(viewer: Player) {
        setupTeamForViewer(viewer)
        // The update action copies the team's fields after the event has run, so it carries any
        // listener edits for this viewer.
        viewer.sendPacket(createPacket(createUpdateAction()))
    }


    fun createPacket(action: TeamsPacket.Action): TeamsPacket {
        return TeamsPacket(name, action)
    }

    fun createUpdateAction(): TeamsPacket.UpdateTeamAction {
        return TeamsPacket.UpdateTeamAction(
            team.teamDisplayName,
            team.friendlyFlags,
            team.nameTagVisibility,
            team.collisionRule,
            team.teamColor,
            team.prefix,
            team.suffix
        )
    }

}
