/*
 * Defines what every team model exposes, and decodes or encodes any model by its "type" field
 * using the codec of the matching registered type.
 */
package com.ralritro.engine.team.model

import com.mojang.serialization.Codec
import com.ralritro.engine.team.Team
import com.ralritro.engine.team.model.type.TeamModelType
import com.ralritro.engine.team.model.type.TeamModelTypes
import java.util.UUID

interface TeamModel<T : TeamModel<T>> {
    val type: TeamModelType<T>
    val teams: Set<Team>

    /**
     * The default ignores the participants and keeps the model unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    fun processOnInitialize(participants: Collection<UUID>): T = this as T

    companion object {
        val CODEC: Codec<TeamModel<*>> by lazy { TeamModelTypes.codec.dispatch("type", TeamModel<*>::type) { it.mapCodec } }
    }
}
