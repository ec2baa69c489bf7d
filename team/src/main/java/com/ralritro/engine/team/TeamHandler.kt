/*
 * Applies team rules on a Minestom instance, using the player-to-team and team-to-player maps of a
 * TeamConfig. After initializeEvents registers its listeners, each player tick can make that
 * player's teammates glow for them, and damage and projectile hits between players who are not
 * enemies are cancelled. The companion builds random team assignments that keep parties together.
 */
package com.ralritro.engine.team

import com.ralritro.engine.api.event.EventUtil.addListener
import com.ralritro.engine.api.event.EventUtil.cancelIf
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityProjectile
import net.minestom.server.entity.Metadata
import net.minestom.server.entity.Player
import net.minestom.server.event.EventNode
import net.minestom.server.event.entity.EntityDamageEvent
import net.minestom.server.event.entity.projectile.ProjectileCollideWithEntityEvent
import net.minestom.server.event.player.PlayerTickEvent
import net.minestom.server.event.trait.InstanceEvent
import net.minestom.server.instance.Instance
import net.minestom.server.network.packet.server.play.EntityMetaDataPacket
import java.util.UUID

class TeamHandler(val config: TeamConfig, val glowingTeammates: Boolean = true) {
    fun initializeEvents(events: EventNode<InstanceEvent>) {
        if (glowingTeammates) {
            events.addListener(PlayerTickEvent::class) { event ->
                val uuid = event.player.uuid
                val team = get(uuid) ?: return@addListener
                // This throws if the ticking player has no instance. getPlayers also throws if the
                // player's team has no entry in teamPlayers.
                val instance = event.player.instance!!

                val players = getPlayers(team, instance)
                // glowing is sent to this player alone, so teammates glow only for each other
                players.forEach {
                    if (it == event.player) return@forEach
                    // Reads the flags byte from metadata entry 0, using 0 when it is absent or not
                    // a byte, then sets bit 0x40. The teammate's other flag bits are kept in the
                    // packet.
                    val flags = (it.metadataPacket.entries()[0]?.value() as? Byte)?.toInt() ?: 0
                    event.player.sendPacket(EntityMetaDataPacket(it.entityId, mapOf(0 to Metadata.Byte((flags or 0x40).toByte()))))
                }
            }
        }

        initializeDamageCheckEvents(events)
    }

    private fun initializeDamageCheckEvents(events: EventNode<InstanceEvent>) {
        // True only when both entities are players and areEnemies is false. With teams configured,
        // a player with no team can neither hurt nor be hurt by other players. With no teams
        // configured, nothing is cancelled.
        fun isAlliedPlayers(source: Entity, other: Entity?): Boolean {
            if (source is Player && other is Player) {
                if (!areEnemies(source.uuid, other.uuid)) {
                    return true
                }
            }
            return false
        }

        events.cancelIf(EntityDamageEvent::class) { event ->
            isAlliedPlayers(event.entity, event.damage.attacker)
        }
        events.cancelIf(ProjectileCollideWithEntityEvent::class) { event ->
            val shooter = (event.entity as? EntityProjectile)?.shooter as? Player ?: return@cancelIf false
            isAlliedPlayers(shooter, event.target)
        }
    }

    operator fun get(player: UUID): Team? = config.playerTeams[player]

    fun getPlayers(team: Team): Set<UUID> = config.teamPlayers[team] ?: throw IllegalArgumentException("Team does not exist: $team")

    fun getPlayers(team: Team, instance: Instance): List<Player> {
        return getPlayers(team).mapNotNull { instance.getPlayerByUuid(it) }
    }

    operator fun contains(player: UUID): Boolean = player in config.playerTeams

    fun areAllied(player: UUID, other: UUID): Boolean {
        if (config.teams.isEmpty()) {
            return false
        }

        if (player in this && other in this) {
            return get(player) == get(other)
        }

        return false
    }

    /**
     * Both checks return false when either player is unassigned while teams exist. With no teams
     * at all, everyone is an enemy and nobody is allied.
     */
    fun areEnemies(player: UUID, other: UUID): Boolean {
        if (config.teams.isEmpty()) {
            return true
        }

        if (player in this && other in this) {
            return get(player) != get(other)
        }

        return false
    }

    companion object {
        /**
         * @param partyGrouper computes the stable identifier for a participant's party — players with the same
         * result are kept on the same team. Defaults to the uuid, giving a purely per-player grouping.
         */
        fun createRandomTeams(
            participants: Collection<UUID>,
            teams: List<Team>,
            partyGrouper: (UUID) -> UUID = { it }
        ): Map<Team, Set<UUID>> {
            // persistent copy of the groups
            val groups = participants.groupBy(partyGrouper).values.shuffled()

            // the actual team to players map
            val teamLists = teams.associateWith { mutableSetOf<UUID>() }

            for (group in groups) {
                // get the team with the smallest size
                val smallestTeam = teamLists.minByOrNull { it.value.size }!!.key
                teamLists[smallestTeam]?.addAll(group)
            }

            // Teams that received no group are dropped, so fewer teams than requested come back
            // when there are fewer parties than teams.
            return teamLists.filter { it.value.isNotEmpty() }
        }
    }
}
