/*
 * Two-team model whose alpha and bravo teams default to Teams.ALPHA and Teams.BRAVO. Its codec
 * reads them from the "alpha" and "bravo" fields, falling back to those defaults. Initialization
 * defers to the interface's default handling.
 */
package com.ralritro.engine.team.model

import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder
import com.ralritro.engine.team.Team
import com.ralritro.engine.team.Teams
import com.ralritro.engine.team.model.type.TeamModelType
import com.ralritro.engine.team.model.type.TeamModelTypes
import java.util.UUID

data class DuelTeamModel(
    val alpha: Team = Teams.ALPHA,
    val bravo: Team = Teams.BRAVO,
) : TeamModel<DuelTeamModel> {
    override val type: TeamModelType<DuelTeamModel> get() = TeamModelTypes.DUEL
    /**
     * Built once at construction. If alpha equals bravo, the set holds a single entry.
     */
    override val teams: Set<Team> = setOf(alpha, bravo)

    override fun processOnInitialize(participants: Collection<UUID>): DuelTeamModel {
        return super.processOnInitialize(participants)
    }

    /**
     * Get the other team in the duel.
     */
    fun getOther(team: Team): Team {
        // Any team other than alpha, even one outside the duel, maps to alpha. For example,
        // getOther(bravo) gives alpha.
        return when (team) {
            alpha -> bravo
            else -> alpha
        }
    }

    companion object {
        private val DEFAULT = DuelTeamModel()

        val CODEC: MapCodec<DuelTeamModel> = RecordCodecBuilder.mapCodec { instance -> instance.group(
            Teams.codec.fieldOf("alpha").orElse(DEFAULT.alpha).forGetter(DuelTeamModel::alpha),
            Teams.codec.fieldOf("bravo").orElse(DEFAULT.bravo).forGetter(DuelTeamModel::bravo)
        ).apply(instance, ::DuelTeamModel)
        }
    }
}
