/*
 * Describes how players are split across a team model's teams, and encodes that setup with a
 * codec. The reverse map, team and player sets and largest team size are derived once from
 * teamPlayers at construction.
 */
package com.ralritro.engine.team

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import com.ralritro.engine.team.model.DuelTeamModel
import com.ralritro.engine.team.model.TeamModel
import net.mcbrawls.codex.SetCodec
import net.mcbrawls.codex.UuidCodecs
import java.util.UUID

data class TeamConfig(
    val model: TeamModel<*>,
    val teamPlayers: Map<Team, Set<UUID>> = model.teams.associateWith { setOf() },
    val groupParties: Boolean = true
) {
    // If a UUID is listed under two teams, toMap keeps the later pair.
    val playerTeams: Map<UUID, Team> = teamPlayers.flatMap {
        entry -> entry.value.map { Pair(it, entry.key) }
    }.toMap()
    val teams: Set<Team> = teamPlayers.keys
    val players: Set<UUID> = playerTeams.keys

    // Teams of sizes 2 and 3 give 3; an empty map gives 0.
    val largestTeam: Int = teamPlayers.values.maxOfOrNull { it.size } ?: 0

    fun processOnInitialize(participants: Collection<UUID>, partyGrouper: (UUID) -> UUID = { it }): TeamConfig {
        // Any preassigned player keeps the config as it is.
        if (players.isNotEmpty()) return this

        val newModel = model.processOnInitialize(participants)
        // The model is processed first so the random split uses its resulting teams.
        return copy(model = newModel, teamPlayers = TeamHandler.createRandomTeams(participants, newModel.teams.toList(), partyGrouper))
    }

    companion object {
        val TEAM_MAP_CODEC: Codec<Map<Team, Set<UUID>>> = Codec.unboundedMap(Teams.codec, SetCodec.setOf(UuidCodecs.CODEC))

        val CODEC: Codec<TeamConfig> = RecordCodecBuilder.create {
            it.group(
                TeamModel.CODEC.optionalFieldOf("model", DuelTeamModel()).forGetter(TeamConfig::model),
                TEAM_MAP_CODEC.optionalFieldOf("team_players", mapOf()).forGetter(TeamConfig::teamPlayers),
                Codec.BOOL.optionalFieldOf("group_parties", true).forGetter(TeamConfig::groupParties),
            ).apply(it, ::TeamConfig)
        }
    }
}
