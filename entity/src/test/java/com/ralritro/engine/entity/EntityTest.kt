/*
 * Runs entity features against TestServer: teleporting within and between instances, NPCs carrying
 * a nametag and a model with a cooldown on clicks, and jump pads that launch players, leave a
 * particle trail and show an arc preview. The companion's init runs once before any test, so the
 * hooks it initializes are in place. Results are read from each fake player's recorded packets, so
 * each check follows a TestServer.tick that lets the server send them.
 */
package com.ralritro.engine.entity

import com.ralritro.engine.api.TestServer
import com.ralritro.engine.api.event.PlayerTagInitEvent
import com.ralritro.engine.api.packets
import com.ralritro.engine.entity.EntityHelpers.teleport
import com.ralritro.engine.entity.npc.BasicModelEntity
import com.ralritro.engine.entity.npc.Interactable
import com.ralritro.engine.entity.npc.InteractableNpcEntity
import com.ralritro.engine.entity.pad.JumpPadEntity
import com.ralritro.engine.entity.pad.JumpPadTriggerEvent
import com.ralritro.engine.entity.pad.PlayerJumpPadTracker.Companion.isJumpPadding
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import net.kyori.adventure.key.Key
import net.kyori.adventure.sound.Sound
import net.minestom.server.MinecraftServer
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityType
import net.minestom.server.entity.Player
import net.minestom.server.entity.PlayerHand
import net.minestom.server.entity.PlayerSkin
import net.minestom.server.network.packet.client.play.ClientInteractEntityPacket
import net.minestom.server.network.packet.server.play.EntityTeleportPacket
import net.minestom.server.network.packet.server.play.ParticlePacket
import net.minestom.server.network.packet.server.play.EntitySoundEffectPacket
import net.minestom.server.particle.Particle
import org.junit.jupiter.api.Test

class EntityTest {
    companion object {
        init {
            // Creating a world first starts TestServer's server, before the initialize calls
            // register anything on it.
            TestServer.createWorld()
            PlayerTagInitEvent.initialize()
            JumpPadEntity.initialize()
            Interactable.initialize()
        }
    }

    @Test
    fun `teleport into the same or another instance`() {
        val first = TestServer.createWorld()
        val second = TestServer.createWorld()
        val entity = Entity(EntityType.ZOMBIE)
        entity.setInstance(first, Pos(0.0, 40.0, 0.0)).join()
        // A teleport within the same instance keeps the instance and moves to exactly the given
        // position.
        entity.teleport(first, Pos(2.0, 40.0, 0.0)).join()
        assertSame(first, entity.instance)
        assertEquals(Pos(2.0, 40.0, 0.0), entity.position)
        // A teleport to another instance switches the instance and lands at the given position, so
        // the same call covers both cases.
        entity.teleport(second, Pos(3.0, 40.0, 0.0)).join()
        assertSame(second, entity.instance)
        assertEquals(Pos(3.0, 40.0, 0.0), entity.position)
    }

    @Test
    fun `NPCs carry their nametag and model, and answer interactions once per cooldown`() {
        val world = TestServer.createWorld()
        // An empty skin texture and signature are enough here, since the test only counts clicks.
        val npc = object : InteractableNpcEntity("Guide", PlayerSkin("", "")) {
            var interactions = 0
            override fun interact(player: Player) { interactions++ }
        }
        npc.setInstance(world, Pos(1.0, 40.0, 0.0)).join()
        // The model is spawned at the NPC's position; the assertion below expects it to end up
        // riding the NPC beside the nametag.
        val model = BasicModelEntity(npc, Key.key("engine", "hat"))
        model.setInstance(world, npc.position).join()
        // passengers must hold exactly the nametag and the model; an extra rider or a missing one
        // fails the set comparison.
        assertEquals(setOf(npc.nametag, model), npc.passengers)

        val player = TestServer.connect(world)
        TestServer.tick()
        fun click() {
            // Each click sends one interaction per hand within a single tick. Because only one
            // interaction is counted, both hands share one cooldown.
            for (hand in PlayerHand.entries) {
                player.addPacketToQueue(ClientInteractEntityPacket(npc.entityId, ClientInteractEntityPacket.InteractAt(0f, 1f, 0f, hand), false))
            }
            TestServer.tick()
        }
        click()
        // This second click falls inside the cooldown and is ignored.
        click()
        assertEquals(1, npc.interactions)
        // The cooldown time is read as a number of ticks, and waiting one tick past it lets the
        // next click count.
        TestServer.tick(npc.cooldownHandler.cooldownTime.toInt() + 1)
        click()
        assertEquals(2, npc.interactions)
    }

    @Test
    fun `jump pads launch, leave a trail and preview their arc`() {
        val world = TestServer.createWorld()
        // The test only checks that the launch goes upward and towards positive z.
        val pad = JumpPadEntity(3.0, 4.0, jumpSound = Sound.sound(Key.key("entity.breeze.jump"), Sound.Source.NEUTRAL, 1f, 1f))
        pad.setInstance(world, Pos(0.0, 40.0, 0.0)).join()
        // one viewer looks at the pad from the north, the other stands south of it looking away
        val facing = TestServer.connect(world, Pos(0.0, 40.0, -4.0))
        val behind = TestServer.connect(world, Pos(0.0, 40.0, 4.0))
        // After four ticks, the player facing the pad must have received electric-spark particles,
        // and the player looking away none.
        TestServer.tick(4)
        fun Player.sparks() = packets.filterIsInstance<ParticlePacket>().count { it.particle().key() == Particle.ELECTRIC_SPARK.key() }
        assertTrue(facing.sparks() > 0)
        assertEquals(0, behind.sparks())

        val triggered = mutableListOf<Entity>()
        // Only triggers from this pad are recorded, because the global handler also hears pads
        // made by other tests.
        MinecraftServer.getGlobalEventHandler().addListener(JumpPadTriggerEvent::class.java) { if (it.jumpPadEntity == pad) triggered += it.entity }
        // Connecting onto the pad's own position triggers it on the next tick.
        val jumper = TestServer.connect(world, Pos(0.0, 40.0, 0.0))
        TestServer.tick()
        assertEquals(listOf<Entity>(jumper), triggered)
        // single requires exactly one teleport packet for the jumper; a positive y and z delta
        // means the launch went up and towards +z.
        val launch = jumper.packets.filterIsInstance<EntityTeleportPacket>().single { it.entityId() == jumper.entityId }
        assertTrue(launch.delta().y() > 0 && launch.delta().z() > 0)
        assertTrue(jumper.packets.any { it is EntitySoundEffectPacket })
        assertTrue(jumper.isJumpPadding())

        // the trail follows the player while in the air, and stops once landed
        fun trail() = jumper.packets.filterIsInstance<ParticlePacket>().count { it.particle().key() == Particle.CLOUD.key() }
        // Cloud particles are counted before and after one tick, showing the trail is still being
        // sent while the player is airborne.
        val before = trail()
        TestServer.tick()
        assertTrue(trail() > before)
        // Moving off the pad and marking the player on the ground ends the jump; the six ticks
        // give the tracker time to notice.
        jumper.teleport(Pos(10.0, 40.0, 10.0)).join()
        jumper.refreshOnGround(true)
        TestServer.tick(6)
        assertFalse(jumper.isJumpPadding())
        val landed = trail()
        TestServer.tick()
        // Once the player has landed, a further tick adds no cloud particles, so the trail has
        // stopped.
        assertEquals(landed, trail())
    }
}
