package com.ralritro.engine.entity.pad

import net.minestom.server.collision.CollisionUtils
import net.minestom.server.color.Color
import net.minestom.server.coordinate.Pos
import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.GameMode
import net.minestom.server.entity.Player
import net.minestom.server.entity.attribute.Attribute
import net.minestom.server.network.packet.server.SendablePacket
import net.minestom.server.network.packet.server.play.ParticlePacket
import net.minestom.server.particle.Particle

/**
 * Particle visualization of jump pad arcs using real Minestom collision.
 *
 * Simulates the player's trajectory through the world using Minestom's
 * [CollisionUtils.handlePhysics], which handles block collisions and surface
 * deflection; gravity and friction are applied per step.
 *
 * Each viewer keeps their own list of arcs, and movement pulses animate based on
 * the pad's alive ticks elapsed since each arc was created.
 */
class JumpPadArcRenderer(
    val showArcPredicate: (Player) -> Boolean = { true },
) {

    /**
     * State for a single arc: the pad tick when the arc was created,
     * the trajectory particle positions and the landing surface normal.
     */
    private data class ArcState(
        val startTick: Long,
        val arcPoints: List<Triple<Double, Double, Double>>,
        val landingNormal: Vec,
    )

    /** Per-player list of active arcs. Each arc has its own animation timeline. */
    private val arcStates = mutableMapOf<Int, MutableList<ArcState>>()

    companion object {
        /**
         * Interpolated points per simulated tick. PULSE_SPEED counts points, so raising this slows
         * the visible pulse.
         */
        private const val SUBSTEPS = 7
        /**
         * Points the pulse head advances per renderer call.
         */
        private const val PULSE_SPEED = 6
        /**
         * Number of points trailing the head that still show a spark.
         */
        private const val PULSE_LENGTH = 10
        private const val SPAWN_INTERVAL = 5 // half-rate ticks between new arcs
        private const val RING_SEGMENTS = 12 // particles around the oscillation ring
        private const val RING_RADIUS = 0.6 // radius of the circular oscillation at landing
    }

    /**
     * Update arcs for all viewers and spawn/move particles. Called every server tick.
     *
     * New arcs are spawned every [SPAWN_INTERVAL] half-rate ticks.
     * Pulses travel along the simulated arc. When a pulse reaches its end,
     * a ring of particles rotates at the landing point.
     */
    fun tick(entity: JumpPadEntity) {
        // Each viewer keeps separate arcs, so spawn timing and animation are independent per
        // player.
        for (player in entity.viewers) {
            // Track active arcs for this player
            val playerArcs = arcStates.getOrPut(player.entityId) { mutableListOf() }

            // Spawn a new arc if player can see/use the pad and enough time has passed
            if (canShowArc(player, entity)) {
                // aliveTicks grows every tick but this runs every other tick, so /2 counts
                // renderer calls; 5 calls means a new arc every 10 pad ticks.
                val shouldSpawn = playerArcs.isEmpty() ||
                        (entity.aliveTicks - playerArcs.last().startTick) / 2 >= SPAWN_INTERVAL

                if (shouldSpawn) {
                    val (arcPoints, landingNormal) = computeArc(player, entity)
                    playerArcs.add(ArcState(entity.aliveTicks, arcPoints, landingNormal))
                }
            }

            // Remove old finished arcs
            playerArcs.removeIf { arc ->
                val ticksSinceStart = (entity.aliveTicks - arc.startTick) / 2
                // An arc is dropped once its trailing spark has passed the last point. For
                // example, 140 points are removed when the head reaches 156, after 26 calls; until
                // then the landing ring keeps showing.
                val pulseHead = ticksSinceStart.toInt() * PULSE_SPEED
                pulseHead > arc.arcPoints.size + PULSE_LENGTH
            }

            // Nothing to send, so no empty packet batch goes out.
            if (playerArcs.isEmpty()) continue

            showTrajectoryParticles(player, playerArcs, entity)
        }

        // Drop state for players that no longer view the pad
        val viewerIds = entity.viewers.map { it.entityId }.toSet()
        // Drops state for non-viewers, so a returning viewer starts with a fresh arc list.
        arcStates.keys.retainAll(viewerIds)
    }

    /**
     * Check whether this player should see the arc visualization:
     * game mode, jump pad state, predicate, range and facing.
     */
    private fun canShowArc(player: Player, entity: JumpPadEntity): Boolean {
        if (player.gameMode == GameMode.SPECTATOR) return false
        // Players already being launched see no arcs.
        if (with(PlayerJumpPadTracker) { player.isJumpPadding() }) return false
        if (!showArcPredicate(player)) return false

        // Distance check against the launch range
        val distance = player.getDistance(entity)
        // Distance is measured between entity positions, not between bounding boxes.
        if (distance > 6.5) return false

        // Only show for players already facing the pad — prevents particles when walking away
        if (!isPlayerFacingPad(player, entity)) return false

        return true
    }

    /** Returns true if the player's look direction has a positive dot product with the direction to the pad. */
    private fun isPlayerFacingPad(player: Player, entity: JumpPadEntity): Boolean {
        val toPad = entity.position.sub(player.position).asVec().normalize()
        val look = player.position.direction()
        // Any look within 90° of the direction to the pad counts as facing.
        return look.dot(toPad) > 0.0
    }

    /**
     * Simulate the player's trajectory using Minestom's [CollisionUtils.handlePhysics].
     * Returns the arc particle positions and the landing surface normal.
     *
     * Launches from the player position clamped to the pad's bounding box, with velocity from the pad config.
     * Collision detection handles block collisions and surface deflection; gravity and friction are applied per step.
     */
    private fun computeArc(player: Player, entity: JumpPadEntity): Pair<List<Triple<Double, Double, Double>>, Vec> {
        // Without an instance there is nothing to collide with, so the arc is empty and the normal
        // points up.
        val instance = entity.instance ?: return Pair(emptyList(), Vec(0.0, 1.0, 0.0))

        // Pad's 3D bounding box in world coordinates
        val bbStart = entity.position.add(entity.boundingBox.relativeStart())
        val bbEnd = entity.position.add(entity.boundingBox.relativeEnd())

        // Clamp player position to pad bounding box to get the launch origin
        val startY = player.position.y().coerceIn(bbStart.y(), bbEnd.y())
        var pos = Pos(
            player.position.x().coerceIn(bbStart.x(), bbEnd.x()),
            startY,
            player.position.z().coerceIn(bbStart.z(), bbEnd.z())
        )

        // Uses the attribute's default, not this player's gravity value.
        val gravity = Attribute.GRAVITY.defaultValue()
        val direction = entity.position.direction()
        // Same formula as applyJumpVelocity, so the drawn arc matches the launch.
        val hVel = entity.velocityToClear(gravity, entity.horizontalPower)
        val vVel = entity.velocityToClear(gravity, entity.verticalPower)

        // Track landing surface normal to orient the final ring
        var lastCollisionNormal = Vec(0.0, 1.0, 0.0)

        // Only the x and z of the pad's facing are used for the horizontal velocity.
        var vx = direction.x() * hVel
        var vy = vVel
        var vz = direction.z() * hVel
        val arcPoints = mutableListOf<Triple<Double, Double, Double>>()

        // At most 120 simulated ticks.
        for (i in 0 until 120) {
            val velocity = Vec(vx, vy, vz)
            // The player's box is swept, so the arc stops where the body would hit, not where a
            // point would.
            val result = CollisionUtils.handlePhysics(
                instance, instance.getChunkAt(pos),
                player.boundingBox, pos, velocity, null, false
            )

            // Interpolate position for smooth arc particles
            val prevPos = pos
            pos = result.newPosition()

            // Drag and gravity apply after the move, so the first step uses the full launch
            // velocity.
            vx *= 0.91
            vz *= 0.91
            vy -= gravity

            // Breaking here adds no points for the step that went below launch height.
            if (pos.y() < startY) break

            if (result.hasCollision()) {
                // Capture surface normal from where we hit a block
                lastCollisionNormal = when {
                    // If several axes collide, Y wins, then X, then Z.
                    result.collisionY() -> Vec(0.0, 1.0, 0.0)
                    result.collisionX() -> Vec(1.0, 0.0, 0.0)
                    else -> Vec(0.0, 0.0, 1.0)
                }

                // Add landing point with collision axis offset so the ring sits on the surface
                val landingX = pos.x() + if (result.collisionX()) {
                    // Positions are bottom-centre, so the ring is shifted half the box width
                    // toward the wall that was hit.
                    java.lang.Math.copySign(player.boundingBox.width() / 2.0, velocity.x())
                } else 0.0
                val landingY = pos.y() + if (result.collisionY()) {
                    // A ceiling hit lifts the ring by the box height; a floor hit keeps the feet
                    // position.
                    if (velocity.y() > 0) player.boundingBox.height() else 0.0
                } else 0.0
                val landingZ = pos.z() + if (result.collisionZ()) {
                    java.lang.Math.copySign(player.boundingBox.depth() / 2.0, velocity.z())
                } else 0.0
                arcPoints.add(Triple(landingX, landingY, landingZ))

                // Check for bouncing
                val newVel = result.newVelocity()
                // The arc bounces only while vy is above -0.7 per tick and the deflected speed
                // exceeds 0.1 per tick (0.01 squared).
                if (vy > -0.7 && newVel.lengthSquared() > 0.01) {
                    // Continue with the deflected velocity from the physics result
                    vx = newVel.x() * 0.91; vy = newVel.y(); vz = newVel.z() * 0.91
                    continue
                }
                // A landing or a weak bounce ends the arc, leaving the landing point last.
                break
            } else {
                // Fill in the gap between this step's start and end positions
                for (j in 1..SUBSTEPS) {
                    // t runs from 1/7 to 1, so each step's start is not repeated and its end is
                    // included: 7 points per simulated tick.
                    val t = j.toDouble() / SUBSTEPS
                    arcPoints.add(
                        Triple(
                            prevPos.x() + (pos.x() - prevPos.x()) * t,
                            prevPos.y() + (pos.y() - prevPos.y()) * t,
                            prevPos.z() + (pos.z() - prevPos.z()) * t
                        )
                    )
                }
            }
        }

        // The normal of the last collision, or up if nothing was hit.
        return Pair(arcPoints, lastCollisionNormal)
    }

    /**
     * Show trajectory particles for [viewer].
     *
     * Each arc is an independent shockwave: a pulse of electric sparks travels along
     * the parabolic path, and when it reaches the landing point, a ring of particles
     * rotates in a circular orbit at the surface.
     *
     * The pulse position is derived from
     * `(padAliveTicks - arcStartTick) / 2 * PULSE_SPEED`.
     */
    private fun showTrajectoryParticles(viewer: Player, playerArcs: List<ArcState>, entity: JumpPadEntity) {
        // All particles for this viewer go out in one batch.
        val packets = mutableListOf<SendablePacket>()

        for (arcState in playerArcs) {
            // Elapsed half-rate ticks since this arc was created
            val ticksSinceStart = (entity.aliveTicks - arcState.startTick) / 2
            val pulseHead = ticksSinceStart.toInt() * PULSE_SPEED

            // Electric spark pulse traveling along the arc path
            for (i in arcState.arcPoints.indices) {
                val (px, py, pz) = arcState.arcPoints[i]
                val pointsBehind = pulseHead - i

                // The head plus the 10 points behind it light up, so 11 sparks at most.
                if (pointsBehind in 0..PULSE_LENGTH) {
                    packets.add(
                        ParticlePacket(
                            Particle.ELECTRIC_SPARK,
                            px, py, pz, 0f, 0f, 0f, 0f, 1
                        )
                    )
                }
            }

            // When pulse has reached the end of the arc, oscillating ring at landing point
            if (pulseHead >= arcState.arcPoints.size) {
                // An empty arc has no landing point, so no ring is drawn.
                val (lx, ly, lz) = arcState.arcPoints.lastOrNull() ?: continue

                // Use the landing surface normal to orient the ring flat against the surface
                val normal = arcState.landingNormal
                // tempUp must not be parallel to the normal, or the cross product is zero; for an
                // up-facing normal the x axis is used instead.
                val tempUp = if (normal.dot(Vec(0.0, 1.0, 0.0)) < 0.99) Vec(0.0, 1.0, 0.0) else Vec(1.0, 0.0, 0.0)
                // tangent and bitangent span the plane perpendicular to the normal, so the ring
                // lies flat on the hit surface.
                val tangent = normal.cross(tempUp).normalize()
                val bitangent = normal.cross(tangent).normalize()

                // Rotates 0.15 rad per pad tick, so 0.3 rad between renderer calls.
                val angleOffset = entity.aliveTicks * 0.15

                for (segment in 0 until RING_SEGMENTS) {
                    // 12 segments are spaced 30° apart.
                    val angle = (segment.toDouble() / RING_SEGMENTS) * Math.PI * 2.0 + angleOffset
                    val offsetX = tangent.x() * Math.cos(angle) + bitangent.x() * Math.sin(angle)
                    val offsetY = tangent.y() * Math.cos(angle) + bitangent.y() * Math.sin(angle)
                    val offsetZ = tangent.z() * Math.cos(angle) + bitangent.z() * Math.sin(angle)

                    packets.add(
                        ParticlePacket(
                            Particle.DUST.withProperties(
                                Color(255, 165, 0),
                                1.2f
                            ),
                            lx + offsetX * RING_RADIUS, ly + offsetY * RING_RADIUS, lz + offsetZ * RING_RADIUS,
                            0f, 0f, 0f, 0f, 1
                        )
                    )
                }
            }
        }

        viewer.sendPackets(packets)
    }
}
