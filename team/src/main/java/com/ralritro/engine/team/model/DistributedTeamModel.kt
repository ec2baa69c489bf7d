package com.ralritro.engine.team.model

import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder
import com.ralritro.engine.team.Team
import com.ralritro.engine.team.Teams
import com.ralritro.engine.team.model.type.TeamModelType
import com.ralritro.engine.team.model.type.TeamModelTypes
import net.mcbrawls.codex.SetCodec
import java.util.UUID

/**
 * Sets the team count from the number of participants; by default teams is empty until
 * processOnInitialize resolves it.
 */
data class DistributedTeamModel(
    /**
     * The number of players on each team
     */
    val playersPerTeam: Int = 1,
    /**
     * The resolved set of teams
     */
    override val teams: Set<Team> = setOf()
) : TeamModel<DistributedTeamModel> {

    override val type: TeamModelType<DistributedTeamModel> get() = TeamModelTypes.DISTRIBUTED

    override fun processOnInitialize(participants: Collection<UUID>): DistributedTeamModel {
        return withParticipantCount(participants.size)
    }

    /**
     * Creates a new [DistributedTeamModel] with the given [participantCount].
     * The number of teams will be determined based on the number of participants and the number of players per team.
     */
    fun withParticipantCount(participantCount: Int): DistributedTeamModel {
        // Ceiling division: 5 participants at 2 per team give (5 + 1) / 2 = 3 teams. A
        // playersPerTeam of 0 throws ArithmeticException; the codec only accepts 1 or more.
        val teamCount = ( participantCount + playersPerTeam - 1 ) / playersPerTeam
        // Only the count is compared, so a model that already has as many teams as needed comes
        // back as the same instance.
        if (teamCount == teams.size) {
            return this
        }
        // Teams are taken in registry order; asking for more than are registered gives all of
        // them. No participants give no teams.
        val newTeams = Teams.collectEntries().take(teamCount).toSet()
        return copy(playersPerTeam = playersPerTeam, teams = newTeams)
    }

    companion object {

        private val DEFAULT = DistributedTeamModel()

        /**
         * Both fields are optional: a missing players_per_team gives 1, a missing resolved_teams
         * an empty set.
         */
        val CODEC: MapCodec<DistributedTeamModel> = RecordCodecBuilder.mapCodec { instance -> instance.group(
            Codec.intRange(1, Int.MAX_VALUE).optionalFieldOf("players_per_team", DEFAULT.playersPerTeam).forGetter(DistributedTeamModel::playersPerTeam),
            SetCodec.setOf(Teams.codec).optionalFieldOf("resolved_teams", DEFAULT.teams).forGetter(DistributedTeamModel::teams)
        ).apply(instance, ::DistributedTeamModel)
        }

    }


}
