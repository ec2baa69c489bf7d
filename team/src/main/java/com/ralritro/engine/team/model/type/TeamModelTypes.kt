/*
 * Registers the three team model types under string ids; each result is cast back to its concrete
 * model parameter so callers get typed access.
 */
package com.ralritro.engine.team.model.type

import com.ralritro.engine.team.model.DistributedTeamModel
import com.ralritro.engine.team.model.DuelTeamModel
import com.ralritro.engine.team.model.DynamicTeamModel
import net.mcbrawls.api.registry.Registry

object TeamModelTypes : Registry<TeamModelType<*>>() {
    val DYNAMIC = register("dynamic", TeamModelType(DynamicTeamModel.CODEC)) as TeamModelType<DynamicTeamModel>
    val DISTRIBUTED = register("distributed", TeamModelType(DistributedTeamModel.CODEC)) as TeamModelType<DistributedTeamModel>
    val DUEL = register("duel", TeamModelType(DuelTeamModel.CODEC)) as TeamModelType<DuelTeamModel>
}
