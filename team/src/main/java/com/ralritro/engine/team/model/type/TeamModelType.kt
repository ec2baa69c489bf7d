/*
 * Pairs a team model type with the map codec for its model.
 */
package com.ralritro.engine.team.model.type

import com.mojang.serialization.MapCodec
import com.ralritro.engine.team.model.TeamModel

data class TeamModelType<T : TeamModel<T>>(val mapCodec: MapCodec<T>)
