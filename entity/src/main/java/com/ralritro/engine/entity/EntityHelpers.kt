/*
 * Adds a teleport extension on Entity that moves it to a given instance and position, changing
 * instance only when it differs.
 */
package com.ralritro.engine.entity

import java.util.concurrent.CompletableFuture

import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Entity
import net.minestom.server.instance.Instance

object EntityHelpers {
    fun Entity.teleport(
        instance: Instance,
        pos: Pos,
    ): CompletableFuture<Void> = if (this.instance != instance) {
        setInstance(instance, pos)
    } else {
        // Same instance: this resolves to Entity's member teleport(Pos), because members take
        // priority over extensions.
        teleport(pos)
    }
}
