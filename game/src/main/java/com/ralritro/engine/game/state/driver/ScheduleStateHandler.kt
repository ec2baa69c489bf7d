package com.ralritro.engine.game.state.driver

import com.ralritro.engine.game.instance.GameInstance
import com.ralritro.engine.game.state.PendingState
import com.ralritro.engine.game.state.ProgressionResult
import com.ralritro.engine.game.state.StateContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * A simple [StateDriver] implementation, which works with ordered scheduled tasks.
 */
class ScheduleStateHandler<T : GameInstance<*, T>>(instance: T) : StateDriver<T>(instance) {
    /**
     * The IO dispatcher keeps deferred state work off the game thread.
     */
    val scope = CoroutineScope(Dispatchers.IO)
    private val states = mutableListOf<PendingState<T>>()
    private val bookmarks = mutableMapOf<String, PendingState<T>>()

    override fun isEmpty(): Boolean {
        return currentState == null && states.isEmpty()
    }

    override fun tick() {
        // Pulls the first state on the first tick, and the next one after a state was cleared.
        if(currentState == null) {
            acceptAndProgress()
        }
        super.tick()
    }

    override fun onSelfEnd() {
        acceptAndProgress()
    }

    /**
     * Takes the first state, and begins progression into it.
     */
    fun acceptAndProgress(): ProgressionResult {
        // Progression waits while a deferred state is still loading, so its work is not cut short.
        if(isWithinActiveDeferred()) {
            return ProgressionResult.WITHIN_DEFERRED
        }

        if(states.isEmpty()) {
            // Clearing leaves isEmpty true, which GameInstance reports as ENDED_NATURALLY.
            clearState()
            return ProgressionResult.NO_STATE
        }

        progress(states.removeFirst())
        return ProgressionResult.SUCCESS
    }

    fun skipToBookmark(key: String): ProgressionResult {
        val state = bookmarks[key] ?: throw IllegalStateException("No bookmark registered")

        // Get the index of the state in the states list. If we have no index, we can't skip.
        val index = states.indexOfFirst { it == state }
        // A bookmarked state already taken from the queue cannot be skipped to.
        if(index == -1) {
            // If we have no index, we can't skip.
            return ProgressionResult.NO_STATE
        }

        // Remove all states up to and including the bookmark, and move to the next state.
        states.subList(0, index + 1).clear()

        // Clear the current state
        clearState()

        // Load the new state
        return acceptAndProgress()
    }

    override fun shouldOverrideProgress(context: StateContext, instance: T): Boolean {
        // Check if we have a skip to bookmark override
        val bookmark = context.skipToBookmark
        if(bookmark != null) {
            // Cleared before skipping because the skip progresses again through this same context;
            // left set, it would recurse.
            context.skipToBookmark = null
            skipToBookmark(bookmark)
            return true
        }

        return false
    }

    fun add(state: PendingState<T>) {
        this.states.add(state)
    }

    fun addBookmark(key: String) {
        // Bookmarks the state added last, so call this right after adding the state to mark.
        this.bookmarks[key] = states.lastOrNull() ?: throw IllegalStateException("No states registered yet, cannot add bookmark")
    }
}
