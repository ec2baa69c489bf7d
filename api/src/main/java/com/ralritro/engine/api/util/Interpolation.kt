/*
 * Vector helpers for motion: an eased 0-to-1 curve, stepping a position along its own yaw and
 * pitch, and stepping toward a target either freely or without passing it.
 */
package com.ralritro.engine.api.util

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import net.minestom.server.coordinate.Pos
import net.minestom.server.coordinate.Vec

fun smoothProgressSin(progress: Double): Double {
    // Maps progress 0, 0.5 and 1 to 0, 0.5 and 1 along a sine curve, so change is slow at both
    // ends; inputs outside 0..1 keep oscillating instead of clamping, e.g. 2 gives 0.
    return (Math.sin((progress * Math.PI) - Math.PI / 2) + 1) / 2f
}

fun Pos.moveForward(distance: Double): Pos {
    val yawRad = Math.toRadians(this.yaw().toDouble())
    val pitchRad = Math.toRadians(this.pitch().toDouble())

    // Yaw 0 and pitch 0 move along +z, yaw 90 moves along -x, and positive pitch lowers y.
    val dx = (-sin(yawRad) * cos(pitchRad) * distance)
    val dy = (-sin(pitchRad) * distance)
    val dz = (cos(yawRad) * cos(pitchRad) * distance)

    return this.add(dx, dy, dz)
}

fun Pos.moveTowards(target: Vec, distance: Double): Pos {
    val dx = target.x() - this.x()
    val dy = target.y() - this.y()
    val dz = target.z() - this.z()

    val currentDistance = sqrt(dx * dx + dy * dy + dz * dz)

    // Below 0.001 the direction cannot be normalized reliably, so the position comes back
    // unchanged.
    if (currentDistance < 0.001) {
        return this
    }

    val normalizedDx = (dx / currentDistance) * distance
    val normalizedDy = (dy / currentDistance) * distance
    val normalizedDz = (dz / currentDistance) * distance

    return this.add(normalizedDx, normalizedDy, normalizedDz)
}

fun Pos.moveTowardsClamped(target: Vec, distance: Double): Pos {
    val dx = target.x() - this.x()
    val dy = target.y() - this.y()
    val dz = target.z() - this.z()

    val currentDistance = sqrt(dx * dx + dy * dy + dz * dz)

    if (currentDistance < 0.001) {
        return this
    }

    // From (0,0,0) toward (3,4,0) with distance 10 this stops on the target 5 away, where
    // moveTowards would reach (6,8,0).
    val actualDistance = minOf(distance, currentDistance)

    val normalizedDx = (dx / currentDistance) * actualDistance
    val normalizedDy = (dy / currentDistance) * actualDistance
    val normalizedDz = (dz / currentDistance) * actualDistance

    return this.add(normalizedDx, normalizedDy, normalizedDz)
}
