/*
 * Drives TestGame through a whole game: players are moved into it and are essential, the kill feed
 * reaches their sidebars, the scheduled states run and the game ends. It also checks that a game
 * whose only player leaves is removed as inactive. Further tests tick the kill feed on its own,
 * reading its private sidebar by reflection, and check the spectator handler and RoundHandler's
 * counting. Every game comes from startedGame, so players start in a lobby before being moved in.
 */
package com.ralritro.engine.game

import com.ralritro.engine.api.TestServer
import com.ralritro.engine.api.packets
import com.ralritro.engine.game.handler.KillFeedHandler
import com.ralritro.engine.game.handler.RoundHandler
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TranslatableComponent
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityType
import net.minestom.server.entity.GameMode
import net.minestom.server.event.EventDispatcher
import net.minestom.server.event.entity.projectile.ProjectileCollideWithEntityEvent
import net.minestom.server.network.packet.server.play.TeamsPacket
import net.minestom.server.scoreboard.Sidebar
import org.junit.jupiter.api.Test

class GameTest {
    @Test
    fun `a started game runs its states, shows its kill feed and ends`() {
        val (game, players) = startedGame(2)
        players.forEach { assertSame(game, it.instance) }
        assertTrue(players.all(game::contains))

        // Two ticks in, the first state is running and the player counts as essential.
        TestServer.tick(2)
        assertTrue(game.isPlayerEssential(players[0].uuid))
        game.killFeedHandler.add(Component.text("one killed two"))
        TestServer.tick(2)
        for (player in players) { // sidebar lines are drawn as team prefixes
            assertTrue(player.packets.filterIsInstance<TeamsPacket>().any { "one killed two" in it.toString() })
        }

        // Ten more ticks outlast both two-tick states. The log shows the second state started but
        // never logged its end, even though the game has stopped.
        TestServer.tick(10)
        assertEquals(listOf("start first", "end first", "start second"), game.log)
        assertFalse(game.isGameRunning())
        assertFalse(game.isPlayerEssential(players[0].uuid))
        // ENDED_NATURALLY is the first removal reason recorded once the schedule runs out.
        assertEquals(GameRemovalReason.ENDED_NATURALLY, game.removals.first())

        val (empty, leavers) = startedGame(1)
        TestServer.tick()
        // The only player leaving for another world empties the game, and one tick later it is
        // removed as INACTIVE.
        leavers.single().setInstance(TestServer.createWorld()).join()
        TestServer.tick()
        assertEquals(GameRemovalReason.INACTIVE, empty.removals.first())
    }

    @Test
    fun `the kill feed animates its lines, expires them and holds what does not fit`() {
        val feed = KillFeedHandler()
        // The sidebar is a private field, so it is read by reflection; renaming the field breaks
        // this test.
        val sidebar = KillFeedHandler::class.java.getDeclaredField("sidebar").apply { isAccessible = true }.get(feed) as Sidebar
        // Blank lines are filtered out, so only the feed's entries are counted.
        fun shown() = sidebar.lines.map { it.content }.filter { it != Component.empty() }
        val line = Component.text("first")
        // Traced through the ticks below: the line is still sliding in after 1 tick, is shown as
        // itself at 11, is sliding out at 23 and is gone by 31.
        feed.add(line, lifetime = 20)
        feed.tick()
        assertIs<TranslatableComponent>(shown().single()) // sliding in
        repeat(10) { feed.tick() }
        assertEquals(line, shown().single())
        repeat(12) { feed.tick() }
        assertIs<TranslatableComponent>(shown().single()) // sliding out
        repeat(8) { feed.tick() }
        assertTrue(shown().isEmpty())

        // 7 buffer lines and 8 entries fill the sidebar; the ninth waits for the first to expire
        feed.add(Component.text("short"), lifetime = 5)
        repeat(7) { feed.add(Component.text("entry $it"), lifetime = 100) }
        feed.add(Component.text("late"), lifetime = 100)
        feed.tick()
        // Seven buffer lines plus eight entries make 15 lines, so late is held back.
        assertEquals(15, sidebar.lines.size)
        assertFalse(shown().any { "late" in it.toString() })
        // Sixteen more ticks let short, with its lifetime of 5 plus its slides, expire and free a
        // slot for late.
        repeat(16) { feed.tick() }
        assertTrue(shown().any { "late" in it.toString() })
        assertFalse(shown().any { "short" in it.toString() })
    }

    @Test
    fun `spectators fly, let projectiles pass and stop when they leave`() {
        val (game, players) = startedGame(1)
        val player = players.single()
        game.spectatorHandler.startSpectate(player)
        // Spectating makes the player invisible in the game, flying and in adventure mode.
        assertTrue(game.isInvisible(player) && player.isFlying && player.gameMode == GameMode.ADVENTURE)

        val arrow = Entity(EntityType.ARROW)
        arrow.setInstance(game, Pos(2.0, 40.0, 0.0)).join()
        val hit = ProjectileCollideWithEntityEvent(arrow, player.position, player)
        EventDispatcher.call(hit)
        // A projectile hitting a spectator is cancelled, so arrows pass through.
        assertTrue(hit.isCancelled)

        player.setInstance(TestServer.createWorld()).join()
        // Leaving for another instance ends spectating and removes flight, so later hits are no
        // longer cancelled.
        assertFalse(game.spectatorHandler.isSpectating(player))
        assertFalse(player.isAllowFlying)
        val missed = ProjectileCollideWithEntityEvent(arrow, player.position, player)
        EventDispatcher.call(missed)
        assertFalse(missed.isCancelled)
    }

    @Test
    fun `rounds count up to the last`() {
        val rounds = object : RoundHandler {
            override var round = 1
            override val maxRounds = 2
        }
        assertFalse(rounds.isLastRound)
        // incrementRound returns the new round, 2, which equals maxRounds and makes this the last
        // round.
        assertEquals(1, rounds.incrementRound())
        assertTrue(rounds.isLastRound)
    }
}
