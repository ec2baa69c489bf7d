/*
 * Shared context for a state machine: an optional duration, a string-keyed map of data, and an
 * optional bookmark name.
 */
package com.ralritro.engine.game.state

import com.ralritro.engine.api.util.TickDuration.inWholeTicks
import kotlin.time.Duration

/**
 * Context for the state machine.
 */
data class StateContext(val duration: Duration? = null, val data: MutableMap<String, Any?> = mutableMapOf(), var skipToBookmark: String? = null) {
    fun <T> get(key: String): T? {
        // The cast is unchecked, so asking for the wrong type fails only where the value is later
        // used.
        return data[key] as T?
    }

    fun set(key: String, value: Any?): Any? {
        return data.put(key, value)
    }

    /**
     * Throws IllegalStateException when there is no duration.
     */
    val totalTicks get() = (this.duration ?: error("State has no duration")).inWholeTicks
    /**
     * This goes negative once tick passes totalTicks.
     */
    fun ticksLeft(tick: Long) = totalTicks - tick
}
