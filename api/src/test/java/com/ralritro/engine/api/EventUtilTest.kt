/*
 * Checks the event helpers by calling events on standalone nodes and on a world's own node, and
 * checks that a PlayerTagInitEvent listener fills a player's tag while it connects. The first test
 * shares one seen list across nodes, so order matters: the root node records 1 and 2 before the
 * replaced node appends -3.
 */
package com.ralritro.engine.api

import com.ralritro.engine.api.event.EventUtil.addListener
import com.ralritro.engine.api.event.EventUtil.alwaysCancel
import com.ralritro.engine.api.event.EventUtil.cancelIf
import com.ralritro.engine.api.event.EventUtil.registerChild
import com.ralritro.engine.api.event.EventUtil.replace
import com.ralritro.engine.api.event.PlayerTagInitEvent
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.minestom.server.MinecraftServer
import net.minestom.server.event.EventNode
import net.minestom.server.event.instance.InstanceTickEvent
import net.minestom.server.event.trait.CancellableEvent
import net.minestom.server.tag.Tag
import org.junit.jupiter.api.Test

class EventUtilTest {
    /**
     * A minimal cancellable event whose value lets the listeners pick which instances to cancel;
     * it starts uncancelled.
     */
    class Ping(val value: Int) : CancellableEvent {
        private var cancelled = false
        override fun isCancelled() = cancelled
        override fun setCancelled(cancel: Boolean) { cancelled = cancel }
    }

    @Test
    fun `listeners, cancelling and children`() {
        val node = EventNode.all("root")
        val seen = mutableListOf<Int>()
        node.addListener(Ping::class) { seen += it.value }
        // Ping(1) fails the predicate and stays live, while Ping(2) passes it; both still reach
        // the recording listener, as the list 1, 2 shows.
        node.cancelIf(Ping::class) { it.value > 1 }
        assertFalse(Ping(1).also(node::call).isCancelled)
        val big = Ping(2).also(node::call)
        assertTrue(big.isCancelled)
        assertEquals(listOf(1, 2), seen)

        val replaced = EventNode.all("replaced")
        // The handler runs with the event as receiver, so value reads the Ping's own value. The
        // event comes out cancelled without the handler cancelling it, so replace cancels as well.
        replaced.replace(Ping::class) { seen += -value }
        assertTrue(Ping(3).also(replaced::call).isCancelled)
        assertEquals(-3, seen.last())
        val cancelling = EventNode.all("cancel").apply { alwaysCancel(Ping::class) }
        assertTrue(Ping(0).also(cancelling::call).isCancelled)

        // an instance child only hears its instance's events
        val world = TestServer.createWorld()
        var ticks = 0
        // The child is added to this world's node with priority 1, and the one tick below is
        // expected to count a single InstanceTickEvent.
        world.eventNode().registerChild("child", 1) { addListener(InstanceTickEvent::class) { ticks++ } }
        TestServer.tick()
        assertEquals(1, ticks)
    }

    @Test
    fun `player tags are set at first configuration`() {
        val tag = Tag.Integer("level")
        val world = TestServer.createWorld()
        // Initialization must come before connect, because the tag is set during the player's
        // first configuration, which connect runs.
        PlayerTagInitEvent.initialize()
        // The tag value comes from the player, so a username such as player3 gives 7.
        MinecraftServer.getGlobalEventHandler().addListener(PlayerTagInitEvent::class.java) { it.initPlayerTag(tag) { p -> p.username.length } }
        val player = TestServer.connect(world)
        assertEquals(player.username.length, player.getTag(tag))
    }
}
