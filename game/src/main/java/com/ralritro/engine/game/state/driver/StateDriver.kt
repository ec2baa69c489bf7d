package com.ralritro.engine.game.state.driver

import com.ralritro.engine.api.util.TickDuration.inWholeTicks
import com.ralritro.engine.game.instance.GameInstance
import com.ralritro.engine.game.state.DeferredState
import com.ralritro.engine.game.state.PendingState
import com.ralritro.engine.game.state.ProgressionResult
import com.ralritro.engine.game.state.State
import com.ralritro.engine.game.state.StateContext
import kotlin.time.Duration
import net.minestom.server.event.EventFilter
import net.minestom.server.event.EventNode
import net.minestom.server.event.trait.InstanceEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class StateDriver<T : GameInstance<*, T>>(val instance: T) {
    protected val logger: Logger = LoggerFactory.getLogger("StateDriver " + instance.uuid)
    var currentState: State<T>? = null
        private set
    private var tick: Long = 0L
    private var duration: Duration? = null
    /**
     * The data map is carried into each following state's context.
     */
    private var context = StateContext(duration)
    private var lastEventNode: EventNode<InstanceEvent>? = null

    internal open fun tick() {
        currentState?.let { state ->
            // Check if we have a duration, and if we've exceeded it.
            duration?.let {
                // Strictly greater: a 20-tick duration calls onTick at ticks 0 through 20 and ends
                // at tick 21.
                if (tick > it.inWholeTicks) {
                    onSelfEnd()
                    return
                }
            }

            // If we have no duration, or we haven't exceeded it, tick the state.
            if(state.onTick(tick, context, instance)) {
                onSelfEnd()
                return
            }

            // Advances only while the state continues.
            tick++
        }
    }

    fun progress(pendingState: PendingState<T>) {
        // Create a new state based on the pending state.
        val newState = pendingState.supplier()
        val previousContext = context

        // Call onEnd on the current state.
        currentState?.onEnd(previousContext, instance, newState)

        // Check if we've got any progression override, due to something like skipping.
        if(shouldOverrideProgress(previousContext, instance)) {
            return
        }

        // Log the transition into the new state.
        logTransition(newState, pendingState)

        // Set the new state.
        val oldState = currentState
        currentState = newState
        tick = 0L
        duration = pendingState.duration
        // A new context shares the data map but starts with no bookmark skip pending.
        context = StateContext(duration, previousContext.data)

        // Replace the previous state's event node.
        val events = instance.eventNode()
        // Removing the old node stops the previous state's listeners.
        lastEventNode?.let { events.removeChild(it) }

        val node = EventNode.type("state", EventFilter.INSTANCE)
        lastEventNode = node
        events.addChild(node)

        // Add the new state's listeners.
        newState.addEventListeners(node, context, instance)

        // Call onStart to start the next state.
        newState.onStart(context, instance, oldState)
    }

    // Allows progression to be overridden by the implementation.
    open fun shouldOverrideProgress(context: StateContext, instance: T): Boolean = false

    /**
     * Internal control of ticks. Warning, only used for internal state management.
     */
    fun internalSetTick(newTicks: Long): ProgressionResult {
        if(currentState == null) {
            return ProgressionResult.NO_STATE
        }

        if(isWithinActiveDeferred()) {
            return ProgressionResult.WITHIN_DEFERRED
        }

        // The next tick compares this value against the duration, so setting it past the duration
        // ends the state.
        tick = newTicks
        return ProgressionResult.SUCCESS
    }

    private fun logTransition(state: State<T>, pendingState: PendingState<T>) {
        val name = state.name
        when {
            state is DeferredState<*, *> -> {
                logger.info("$name, for variable duration")
            }
            pendingState.duration == null -> {
                logger.info(name)
            }
            else -> {
                logger.info("$name for ${pendingState.duration}")
            }
        }
    }

    //region Utilities
    fun isWithinActiveDeferred(): Boolean = currentState is DeferredState<*, *> && !(currentState as DeferredState<*, *>).isActive()
    /**
     * Drops the state without calling onEnd.
     */
    internal fun clearState() {
        lastEventNode?.let { instance.eventNode().removeChild(it) }
        lastEventNode = null
        currentState = null
    }

    //region Events
    abstract fun onSelfEnd()
    abstract fun isEmpty(): Boolean
}
