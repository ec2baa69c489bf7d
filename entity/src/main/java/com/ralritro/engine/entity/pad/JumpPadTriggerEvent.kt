/*
 * Fired by a jump pad's onEnter after launching an entity, carrying that pad and the entity that
 * entered it.
 */
package com.ralritro.engine.entity.pad

import net.minestom.server.entity.Entity
import net.minestom.server.event.trait.EntityInstanceEvent

class JumpPadTriggerEvent(
    val jumpPadEntity: JumpPadEntity,
    private val _entity: Entity) : EntityInstanceEvent {

    override fun getEntity(): Entity {
        return _entity
    }

}
