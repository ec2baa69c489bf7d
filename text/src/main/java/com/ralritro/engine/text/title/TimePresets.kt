/*
 * Shared title timings built with TitleTimeBuilder, so any phase not set here is zero.
 */
package com.ralritro.engine.text.title

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

object TimePresets {
	val INDEFINITE_DURATION = 30.seconds
	val INDEFINITE = stay(INDEFINITE_DURATION)

	/**
	 * Fades in over 500 ms, then holds for thirty seconds.
	 */
	val IN = times {
		fadeIn = 500.milliseconds
		stay = INDEFINITE_DURATION
	}

	val OUT = fadeOut(200.milliseconds)
	val LONG_OUT = fadeOut(1.seconds)
	val HUB_TELEPORT = times {
		stay = 250.milliseconds
		fadeOut = 250.milliseconds
	}
}
