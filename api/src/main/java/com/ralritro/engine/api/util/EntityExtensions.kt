/*
 * Extension properties derive points from an entity's position: eye level, mid-height of its
 * bounding box, and the last movement step as current minus previous position.
 */
package com.ralritro.engine.api.util

import net.minestom.server.coordinate.Pos
import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.Entity

val Entity.eyePosition: Pos
    get() {
        return this.position.add(0.0, this.eyeHeight, 0.0)
    }

val Entity.centerPosition: Pos
    get() {
        return this.position.add(0.0, this.boundingBox.height() / 2, 0.0)
    }


val Entity.inferredVelocity: Vec
    get() {
        return this.position.sub(this.previousPosition).asVec()
    }
