/*
 * Drives boss bars and the locator-bar waypoint helper against a test server and asserts on what
 * players were sent. The boss bar test reads each player's BossBarPacket actions in send order,
 * and the waypoint test inspects one built packet.
 */
package com.ralritro.engine.ui

import com.ralritro.engine.api.TestServer
import com.ralritro.engine.api.packets
import com.ralritro.engine.ui.bossbar.GlobalBossBar
import com.ralritro.engine.ui.bossbar.PerPlayerBossBar
import com.ralritro.engine.ui.util.LocatorBarUtil
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.Player
import net.minestom.server.network.packet.server.play.BossBarPacket
import net.minestom.server.network.packet.server.play.TrackedWaypointPacket
import net.minestom.server.utils.Either
import org.junit.jupiter.api.Test

class UiTest {
    /**
     * Keeps only the boss bar packets a player was sent, in order, reduced to their actions so
     * tests can destructure or index them.
     */
    private fun Player.bossBarActions() = packets.filterIsInstance<BossBarPacket>().map { it.action() }

    @Test
    fun `boss bars show, change and hide`() {
        val world = TestServer.createWorld()
        val (first, second) = List(2) { TestServer.connect(world) }
        val global = GlobalBossBar()
        global.show(first, Component.text("Round 1"))
        global.progress(0.5f)
        global.hide(first)
        // Show, progress and hide produce add, health update and remove actions in that order.
        val (added, progress, removed) = first.bossBarActions()
        assertEquals(Component.text("Round 1"), (added as BossBarPacket.AddAction).title())
        assertEquals(0.5f, (progress as BossBarPacket.UpdateHealthAction).health())
        assertTrue(removed is BossBarPacket.RemoveAction)

        val perPlayer = PerPlayerBossBar()
        // With events on the world's node, a player who connects afterwards gets an add action on
        // joining, as the next assertion expects.
        perPlayer.initializeEvents(world.eventNode())
        val joining = TestServer.connect(world)
        assertTrue(joining.bossBarActions().single() is BossBarPacket.AddAction)
        perPlayer.show(second)
        perPlayer.namePerPlayer(joining, Component.text("yours"))
        perPlayer.color(BossBar.Color.RED)
        assertEquals(Component.text("yours"), (joining.bossBarActions()[1] as BossBarPacket.UpdateTitleAction).title())
        // The color change reaches both viewers as a style update, while second holds only its add
        // and that update, so the per-player name went to joining alone.
        assertEquals(2, listOf(joining, second).count { it.bossBarActions().last() is BossBarPacket.UpdateStyleAction })
        assertEquals(2, second.bossBarActions().size)
        joining.playerConnection.disconnect()
        // The tick lets the disconnect be processed before the remove action is checked.
        TestServer.tick()
        assertTrue(joining.bossBarActions().last() is BossBarPacket.RemoveAction)
    }

    @Test
    fun `locator bar waypoints`() {
        val id = Either.left<UUID, String>(UUID(0, 1))
        val packet = LocatorBarUtil.createWaypointPacket(Vec(1.0, 2.0, 3.0), TrackedWaypointPacket.Operation.TRACK, id, TrackedWaypointPacket.Icon.DEFAULT)
        assertEquals(TrackedWaypointPacket.Operation.TRACK, packet.operation())
        assertEquals(id, packet.waypoint().id())
        assertEquals(TrackedWaypointPacket.Target.Vec3i(Vec(1.0, 2.0, 3.0)), packet.waypoint().target())
    }
}
