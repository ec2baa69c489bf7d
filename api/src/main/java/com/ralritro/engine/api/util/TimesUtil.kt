/*
 * Sums a title's phase times as kotlin Durations: fade-in plus stay, and fade-in plus stay plus
 * fade-out.
 */
package com.ralritro.engine.api.util

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.kyori.adventure.title.Title

val Title.Times.introDuration: Duration
    get() {
        // Each java Duration is rebuilt from whole seconds plus its nanosecond remainder; fade-in
        // 0.5 s and stay 3 s give 3.5 s.
        return this.fadeIn().seconds.toDuration(DurationUnit.SECONDS) + this.fadeIn().nano.toDuration(DurationUnit.NANOSECONDS) + this.stay().seconds.toDuration(DurationUnit.SECONDS) + this.stay().nano.toDuration(DurationUnit.NANOSECONDS)
    }

val Title.Times.duration: Duration
    get() {
        // Adding a 1 s fade-out to that example gives 4.5 s.
        return this.fadeIn().seconds.toDuration(DurationUnit.SECONDS)
            .plus(this.fadeIn().nano.toDuration(DurationUnit.NANOSECONDS))
            .plus(this.stay().seconds.toDuration(DurationUnit.SECONDS))
            .plus(this.stay().nano.toDuration(DurationUnit.NANOSECONDS))
            .plus(this.fadeOut().seconds.toDuration(DurationUnit.SECONDS))
            .plus(this.fadeOut().nano.toDuration(DurationUnit.NANOSECONDS))
    }
