package com.ralritro.engine.game.state

import kotlin.time.Duration

/**
 * Context for the state machine.
 */
data class StateContext(val duration: Duration? = null, val data: MutableMap<String, Any?> = mutableMapOf(), var skipToBookmark: String? = null) {
    fun <T> get(key: String): T? {
        return data[key] as T?
    }

    fun set(key: String, value: Any?): Any? {
        return data.put(key, value)
    }

    val totalTicks get() = (this.duration ?: error("State has no duration")).inWholeMilliseconds / 50L
    fun ticksLeft(tick: Long) = totalTicks - tick
}
