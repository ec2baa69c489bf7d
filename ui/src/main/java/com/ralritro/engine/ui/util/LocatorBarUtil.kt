/*
 * Builds a tracked-waypoint packet that applies the given operation to one waypoint aimed at the
 * given point, identified by UUID or string and drawn with the given icon.
 */
package com.ralritro.engine.ui.util

import net.minestom.server.coordinate.Point
import net.minestom.server.network.packet.server.play.TrackedWaypointPacket
import net.minestom.server.utils.Either
import java.util.UUID

object LocatorBarUtil {
    fun createWaypointPacket(
        point: Point,
        operation: TrackedWaypointPacket.Operation,
        id: Either<UUID, String>,
        icon: TrackedWaypointPacket.Icon,
    ): TrackedWaypointPacket {
        val target = TrackedWaypointPacket.Target.Vec3i(point)
        val waypoint = TrackedWaypointPacket.Waypoint(id, icon, target)

        return TrackedWaypointPacket(operation, waypoint)
    }
}
