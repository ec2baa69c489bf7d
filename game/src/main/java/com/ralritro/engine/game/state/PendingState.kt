package com.ralritro.engine.game.state

import com.ralritro.engine.game.instance.GameInstance
import kotlin.time.Duration

/**
 * PendingState is different than a state because it only is constructed and defined when the previous state completes
 */
data class PendingState<T : GameInstance<*, T>>(val supplier: () -> State<T>, val duration: Duration? = null)
