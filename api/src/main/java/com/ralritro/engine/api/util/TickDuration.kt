/*
 * Converts between game ticks and kotlin Durations at 50 ms per tick, and schedules one-shot tasks
 * on a Minestom Scheduler from a Duration.
 */
package com.ralritro.engine.api.util

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

import net.minestom.server.timer.Scheduler
import net.minestom.server.timer.Task
import net.minestom.server.timer.TaskSchedule

object TickDuration {

    val Int.ticks: Duration
        get() {
            return (this * 50L).toDuration(DurationUnit.MILLISECONDS)
        }

    val Long.ticks: Duration
        get() {
            return (this * 50L).toDuration(DurationUnit.MILLISECONDS)
        }

    val Double.ticks: Duration
        get() {
            // Fractional ticks are allowed: 1.5 ticks is 75 ms.
            return (this * 50.0).toDuration(DurationUnit.MILLISECONDS)
        }

    /**
     * Truncates toward zero, so 149 ms gives 2 ticks.
     */
    val Duration.inWholeTicks: Long get() = this.inWholeMilliseconds / 50L;

    fun Scheduler.scheduleTask(duration: Duration, task: () -> Unit): Task {
        // TaskSchedule.stop() as the repeat schedule makes the task run once after the delay.
        return this.scheduleTask({ -> task.invoke() }, TaskSchedule.duration(duration.toJavaDuration()), TaskSchedule.stop())
    }

}
