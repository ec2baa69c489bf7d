package com.ralritro.engine.entity.pad

import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.Player
import net.minestom.server.network.packet.server.play.ParticlePacket
import net.minestom.server.particle.Particle

/**
 * Added to players so they can track their jump pad particles
 */
class PlayerJumpPadTracker(val player: Player) {

    private var triggered = false
    private var graceTicks = 0

    fun tick() {
        // After grace runs out, landing, flying or falling faster than -14 ends the trail until
        // the next trigger.
        if (!willSpawnParticles()) {
            triggered = false
        } else {
            if (triggered) spawnParticles()
            // Counts down only while the trail continues; never below zero.
            graceTicks = (graceTicks - 1).coerceAtLeast(0)
        }
    }

    fun trigger() {
        spawnParticles()
        triggered = true
        // For five ticks the trail continues even while still on the ground.
        graceTicks = 5
    }

    /**
     * Whether the player is in the air, not flying, and not falling too fast.
     */
    fun shouldSpawnParticles(): Boolean {
        return (!player.isFlying) && (!player.isOnGround) && player.velocity.y() > -14.0
    }

    /**
     * If true, the player keeps spawning particles after being launched.
     */
    fun willSpawnParticles(): Boolean {
        return (triggered && (graceTicks > 0 || shouldSpawnParticles()))
    }

    fun spawnParticles() {
        player.sendPacketToViewersAndSelf(
            ParticlePacket(Particle.CLOUD,
                player.position,
                Vec(0.1, 0.1, 0.1),
                0.015f,
                1))
        player.sendPacketToViewersAndSelf(
            ParticlePacket(Particle.TRIAL_SPAWNER_DETECTION,
                player.position,
                Vec(0.1, 0.1, 0.1),
                0.0f,
                1))
    }

    companion object {

        /**
         * True from trigger until tick ends the trail.
         */
        fun Player.isJumpPadding(): Boolean { return this.getTag(JumpPadEntity.TRACKER_TAG).triggered }

    }

}
