/*
 * Formats a duration as space-separated counts of whole units from maxUnit down to minUnit, with a
 * finer fallback for durations too short to show. allUnits ranks units coarsest first; the
 * constructor maps the three units to indexes there, checks their order and keeps the slice
 * between max and min, which format walks greedily.
 */
package com.ralritro.engine.api.util

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

class DurationFormatter(
    val minUnit: DurationUnit,
    val maxUnit: DurationUnit,
    val fallbackMinUnit: DurationUnit = DurationUnit.NANOSECONDS
) {
    val minIndex = allUnits.indexOfFirst { it == minUnit }
    private val maxIndex = allUnits.indexOfFirst { it == maxUnit }
    private val fallbackMinIndex = allUnits.indexOfFirst { it == fallbackMinUnit }
    private val activeUnits: List<DurationUnit>

    init {
        require(minIndex >= 0) { "Invalid minUnit: $minUnit" }
        require(maxIndex >= 0) { "Invalid maxUnit: $maxUnit" }
        require(fallbackMinIndex >= 0) { "Invalid fallbackMinUnit: $fallbackMinUnit" }
        require(maxIndex <= minIndex) { "maxUnit must be coarser than minUnit" }
        require(fallbackMinIndex >= minIndex) { "fallbackMinUnit must be finer than minUnit" }

        activeUnits = allUnits.subList(maxIndex, minIndex + 1)
    }

    fun format(duration: Duration): String {
        var remaining = duration.inWholeNanoseconds
        val components = activeUnits.mapNotNull { unit ->
            val nanosPer = unit.toTimeUnit().toNanos(1)
            // Time above maxUnit is folded into its count and anything below minUnit is dropped:
            // with max HOURS and min MINUTES, 1 day 30 s gives 24h.
            val count = remaining / nanosPer
            remaining %= nanosPer
            if (count > 0) "$count${unit.getAbbreviation()}" else null
        }

        if (components.isEmpty()) {
            // Reached only for durations under one minUnit: takes the first finer unit up to
            // fallbackMinUnit with a nonzero whole count, e.g. 1500 µs with min SECONDS and
            // fallback MILLISECONDS gives 1ms.
            for (unit in allUnits.drop(minIndex + 1).takeWhile { allUnits.indexOf(it) <= fallbackMinIndex }) {
                val count = duration.inWholeNanoseconds / unit.toTimeUnit().toNanos(1)
                if (count > 0) return "$count${unit.getAbbreviation()}"
            }
            return "0${minUnit.getAbbreviation()}"
        }

        return components.joinToString(" ")
    }

    companion object {
        private val allUnits: List<DurationUnit> =
            DurationUnit.entries
                .sortedByDescending { it.toTimeUnit().toNanos(1) }

        private fun DurationUnit.getAbbreviation(): String = when (this) {
            DurationUnit.DAYS -> "d"
            DurationUnit.HOURS -> "h"
            DurationUnit.MINUTES -> "m"
            DurationUnit.SECONDS -> "s"
            DurationUnit.MILLISECONDS -> "ms"
            DurationUnit.MICROSECONDS -> "μs"
            DurationUnit.NANOSECONDS -> "ns"
        }

        /**
         * DurationUnit declares its entries finest first, so the default fallback is the finer of
         * min and SECONDS.
         */
        fun Duration.toHumanReadable(min: DurationUnit, max: DurationUnit = min, fallbackMin: DurationUnit = minOf(min, DurationUnit.SECONDS)): String =
            DurationFormatter(min, max, fallbackMin).format(this)
    }
}
