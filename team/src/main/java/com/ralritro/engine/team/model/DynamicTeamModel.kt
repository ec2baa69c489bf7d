/*
 * Holds a pool of teams as a team model, read from and written to data under a "team_pool" field
 * and tagged with the dynamic model type.
 */
package com.ralritro.engine.team.model

import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder
import com.ralritro.engine.team.Team
import com.ralritro.engine.team.Teams
import com.ralritro.engine.team.model.type.TeamModelTypes
import net.mcbrawls.codex.SetCodec

data class DynamicTeamModel(override val teams: Set<Team>) : TeamModel<DynamicTeamModel> {
    companion object {
        val CODEC: MapCodec<DynamicTeamModel> = RecordCodecBuilder.mapCodec { it.group(
            SetCodec.setOf(Teams.codec).fieldOf("team_pool").forGetter { it.teams }
        ).apply(it, ::DynamicTeamModel) }
    }

    /**
     * Duplicate teams passed here collapse into one set entry.
     */
    constructor(vararg teams: Team) : this(teams.toSet())

    override val type = TeamModelTypes.DYNAMIC
}
