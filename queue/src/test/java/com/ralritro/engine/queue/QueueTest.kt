/*
 * Runs QueueHandler with two modes, a two-player duel and a three-to-four-player squad, over fake
 * players, advancing it by calling its tick directly. Matches come out through onMatchDispatch
 * into an unbounded channel, which nextDispatch reads with a five-second timeout. Parties are
 * answered from one mutable list whose first member is the leader, so a test forms a party by
 * filling it. JUnit makes a fresh instance per test, so each test gets its own handler, lobby and
 * party.
 */
package com.ralritro.engine.queue

import com.ralritro.engine.api.TestServer
import com.ralritro.engine.api.util.PlayerRequirements
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.minestom.server.entity.Player
import org.junit.jupiter.api.Test

class QueueTest {
    /**
     * A queue mode with a title and a player range given as min and max.
     */
    class Mode(override val title: String, min: Int, max: Int) : QueueConfig(PlayerRequirements(min, max))

    private val duel = Mode("Duel", 2, 2)
    private val squad = Mode("Squad", 3, 4)
    private val lobby = TestServer.createWorld()
    private val party = mutableListOf<Player>()
    /**
     * Unbounded, so send in onMatchDispatch never suspends.
     */
    private val dispatched = Channel<Pair<Mode, Set<Player>>>(Channel.UNLIMITED)

    /**
     * A formed match waits 5 ticks before dispatch. A player has a party only while in the party
     * list, every party shares one group id, and the list's first member leads.
     */
    private val handler = object : QueueHandler<Mode>(
        setOf(duel, squad),
        matchDelayTicks = 5,
        partyResolver = { player -> party.takeIf { player in it } },
        partyGroupId = { UUID(0, 1) },
        partyLeaderCheck = { it == party.firstOrNull() },
    ) {
        override suspend fun onMatchDispatch(config: Mode, queuedPlayers: Collection<QueuedPlayer>) {
            dispatched.send(config to queuedPlayers.map { it.player }.toSet())
        }
        override fun onScheduledMatchTimerReset(match: ScheduledMatch<Mode>) {}
    }

    private fun players(count: Int) = List(count) { TestServer.connect(lobby) }
    /**
     * Only the handler is ticked, not the server, so the match delay counts these calls.
     */
    private fun tick(times: Int) = repeat(times) { handler.tick() }
    /**
     * Blocks until a match arrives, and fails if none comes within five seconds.
     */
    private fun nextDispatch() = runBlocking { withTimeout(5000) { dispatched.receive() } }

    @Test
    fun `queued players are matched and dispatched after the delay`() {
        val (a, b, c) = players(3)
        assertTrue(handler.queue(a, duel))
        // A player already queued can't queue for another mode.
        assertFalse(handler.queue(a, squad))
        handler.queue(c, squad)
        tick(3)
        // c is first in squad's queue and has waited three ticks.
        assertEquals(0, handler.getQueuePosition(c))
        assertEquals(3L, handler.getWaitTicks(c))
        handler.queue(b, duel)
        // With b queued, duel has its two players; the next tick schedules the match and takes
        // both out of the queue.
        tick(1)
        assertTrue(handler.isScheduled(a) && handler.isScheduled(b))
        assertNull(handler.getQueuedPlayer(a))
        // Four ticks into the five-tick delay nothing has been dispatched; the fifth dispatches.
        tick(4)
        assertTrue(dispatched.isEmpty)
        tick(1)
        assertEquals(duel to setOf(a, b), nextDispatch())
        assertFalse(handler.isScheduled(a))
    }

    @Test
    fun `a party queues together and leaves with its leader`() {
        val (leader, member, other) = players(3)
        party += listOf(leader, member)
        // A member can't queue for the party, but the leader can, and that queues the member too.
        assertFalse(handler.queue(member, squad))
        assertTrue(handler.queue(leader, squad))
        assertTrue(handler.isQueued(member))
        handler.queue(other, squad)
        // The party takes positions 0 and 1, so other is at 2.
        assertEquals(2, handler.getQueuePosition(other))
        // Only the leader can dequeue, and doing so removes the whole party and moves other to the
        // front.
        assertFalse(handler.dequeue(member))
        assertTrue(handler.dequeue(leader))
        assertFalse(handler.isQueued(member) || handler.isQueued(leader))
        assertEquals(0, handler.getQueuePosition(other))

        val quick = players(6)
        // Six quick players on duel alone get positions 0 to 5 in join order, since no tick has
        // run to match them.
        quick.forEach { handler.quickPlay(it, setOf(duel)) }
        assertEquals((0..5).toList(), quick.map(handler::getQueuePosition))
    }

    @Test
    fun `a match that loses a player under its minimum returns the rest to their queues`() {
        val (a, b, c) = players(3)
        party += listOf(a, b)
        // Queueing a brings b along, so a, b and c meet squad's minimum of three and are scheduled
        // after one tick.
        listOf(a, c).forEach { handler.queue(it, squad) }
        tick(1)
        assertTrue(handler.isScheduled(a))
        // c's disconnect drops the match to two, below the minimum of three.
        c.playerConnection.disconnect()
        tick(1)
        // the party is back in its queue once, so two players don't make a match of three
        assertFalse(handler.isScheduled(a) || handler.isScheduled(c))
        assertEquals(listOf(0, 1), listOf(a, b).map(handler::getQueuePosition))
        assertFalse(handler.isQueued(c))
    }

    @Test
    fun `free slots take only quick players who chose the config and parties that fit whole`() {
        val (a, b, c, duelOnly, squadToo) = players(5)
        val (leader, member) = players(2)
        // a, b and c form a squad match with one free slot, since squad allows four.
        listOf(a, b, c).forEach { handler.queue(it, squad) }
        tick(1)
        handler.quickPlay(duelOnly, setOf(duel))
        party += listOf(leader, member)
        handler.queue(leader, squad)
        tick(1)
        // The free slot takes neither a duel-only quick player nor a two-player party that would
        // overflow four.
        assertFalse(listOf(duelOnly, leader, member).any(handler::isScheduled))
        handler.quickPlay(squadToo, setOf(duel, squad))
        tick(1)
        // A quick player who chose squad fills the free slot.
        assertTrue(handler.isScheduled(squadToo))
    }

    @Test
    fun `quick play rotates through the configs`() {
        val (a, b) = players(2)
        handler.quickPlay(a, setOf(duel, squad))
        handler.quickPlay(b, setOf(duel))
        // the rotation reaches the duel within two turns, and keeps turning with two configs
        tick(200)
        assertEquals(duel to setOf(a, b), nextDispatch())
    }
}
