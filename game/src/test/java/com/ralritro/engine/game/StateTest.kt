package com.ralritro.engine.game

import com.ralritro.engine.api.TestServer
import com.ralritro.engine.game.state.DeferredState
import com.ralritro.engine.game.state.PendingState
import com.ralritro.engine.game.state.ProgressionResult
import com.ralritro.engine.game.state.State
import com.ralritro.engine.game.state.StateContext
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class StateTest {
    /**
     * Init blocks and field initializers run in declaration order, so this touches TestServer
     * before TestGame is built below.
     */
    init {
        TestServer.tick(0)
    }

    private val game = TestGame()
    private val driver = game.stateDriver

    /**
     * Ticks only the state driver, not the whole server.
     */
    private fun tick(times: Int) = repeat(times) { driver.tick() }

    @Test
    fun `states run in order for their durations`() {
        driver.add(step("first", ticks = 3))
        driver.add(step("second", ticks = 1))
        // The first tick starts "first". Its 3-tick duration still ends only on the fifth tick.
        tick(4)
        assertEquals(listOf("start first"), game.log)
        tick(1)
        assertEquals(listOf("start first", "end first", "start second"), game.log)
        tick(3)
        assertEquals(true, driver.isEmpty())
        assertEquals(emptyList(), game.eventNode().findChildren("state")) // the last state's listeners go with it
    }

    @Test
    fun `a state's data and skip reach the state after the bookmark`() {
        // 50 ms is one tick. Data set by "a" must survive the skip past "skipped" and
        // "bookmarked".
        driver.add(PendingState({
            object : State<TestGame>("a") {
                override fun onStart(context: StateContext, instance: TestGame, oldState: State<TestGame>?) {
                    context.set("winner", "blue")
                    context.skipToBookmark = "b"
                }
            }
        }, 50.milliseconds))
        driver.add(step("skipped"))
        driver.add(step("bookmarked"))
        driver.addBookmark("b")
        driver.add(PendingState({
            object : State<TestGame>("after") {
                override fun onStart(context: StateContext, instance: TestGame, oldState: State<TestGame>?) {
                    instance.log += "after ${context.get<String>("winner")}"
                }
            }
        }))
        tick(4)
        assertEquals(listOf("after blue"), game.log)
        // The skipped states never start, so "after" logs only itself.
        assertEquals("after", driver.currentState?.name)
    }

    @Test
    fun `skipping to a bookmark directly moves past it`() {
        val repeated = step("R") // one state scheduled twice: only the one before the bookmark is skipped
        listOf(step("first"), repeated, step("mid")).forEach { driver.add(it) }
        driver.addBookmark("mid")
        listOf(repeated, step("last")).forEach { driver.add(it) }
        tick(1)
        // A direct skip ends "first" without its onEnd and jumps past "mid", so only the R after
        // the bookmark runs.
        assertEquals(ProgressionResult.SUCCESS, driver.skipToBookmark("mid"))
        tick(4)
        assertEquals(listOf("start first", "start R", "end R", "start last"), game.log)
    }

    @Test
    fun `a deferred state holds progression until its result arrives`() {
        val map = CompletableDeferred<String>()
        val started = CompletableDeferred<String>()
        // The load runs as a suspended call. Progression waits for its result, not for the 100 ms
        // alone.
        driver.add(DeferredState.createPending({ duration ->
            object : DeferredState<TestGame, String>("loading", duration) {
                override suspend fun onStartSuspended(context: StateContext, instance: TestGame, oldState: State<TestGame>?) = map.await()
                override fun onActiveStart(result: String, context: StateContext, instance: TestGame, oldState: State<TestGame>?) {
                    started.complete(result)
                }
                override fun activeTick(tick: Long, context: StateContext, instance: TestGame) = false
            }
        }, Duration.ofMillis(100)))
        driver.add(step("next"))
        tick(5)
        // While the load is pending, a manual advance stays in the deferred state.
        assertEquals(ProgressionResult.WITHIN_DEFERRED, driver.acceptAndProgress())
        map.complete("forest")
        // onActiveStart receives the loaded value.
        assertEquals("forest", runBlocking { started.await() })
        tick(3)
        // The deferred state logs nothing itself; "next" starts once it is done.
        assertEquals(listOf("start next"), game.log)

        // a failed load never activates its state: the game tick reports the failure
        driver.add(DeferredState.createPending({ duration ->
            object : DeferredState<TestGame, String>("broken", duration) {
                // error() throws IllegalStateException, which is the exception expected from the
                // tick below.
                override suspend fun onStartSuspended(context: StateContext, instance: TestGame, oldState: State<TestGame>?): String = error("no map")
                override fun onActiveStart(result: String, context: StateContext, instance: TestGame, oldState: State<TestGame>?) {}
                override fun activeTick(tick: Long, context: StateContext, instance: TestGame) = false
            }
        }, Duration.ofMillis(100)))
        tick(3)
        // The load finishes off the tick thread. Wait until the state reports isActive, then the
        // next tick throws.
        while (!(driver.currentState as DeferredState<*, *>).isActive()) Thread.sleep(1)
        assertFailsWith<IllegalStateException> { tick(1) }
    }
}
