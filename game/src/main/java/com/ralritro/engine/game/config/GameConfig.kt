/*
 * Self-typed config contract: each implementation supplies a Codec for its own type and returns a
 * C built from the participant UUIDs.
 */
package com.ralritro.engine.game.config

import com.mojang.serialization.Codec
import java.util.UUID

interface GameConfig<C : GameConfig<C>> {
    val codec: Codec<C>
    fun processOnInitialize(participants: Collection<UUID>): C
}
