/*
 * Collects fade-in, stay and fade-out as Kotlin durations, each starting at zero, and converts
 * them to Java durations for Title.Times.
 */
package com.ralritro.engine.text.title

import net.kyori.adventure.title.Title
import kotlin.time.Duration
import kotlin.time.toJavaDuration

class TitleTimeBuilder {
	var fadeIn: Duration = Duration.ZERO
	var stay: Duration = Duration.ZERO
	var fadeOut: Duration = Duration.ZERO

	fun build(): Title.Times {
		return Title.Times.times(
			fadeIn.toJavaDuration(),
			stay.toJavaDuration(),
			fadeOut.toJavaDuration(),
		)
	}
}

/**
 * Applies the lambda to a fresh builder, then builds.
 */
fun times(builder: TitleTimeBuilder.() -> Unit): Title.Times =
	TitleTimeBuilder().also(builder).build()

/**
 * Each helper sets one phase, so fadeOut(200.milliseconds) gives zero, zero, 200 ms.
 */
fun fadeIn(duration: Duration): Title.Times = times { fadeIn = duration }
fun stay(duration: Duration): Title.Times = times { stay = duration }
fun fadeOut(duration: Duration): Title.Times = times { fadeOut = duration }
