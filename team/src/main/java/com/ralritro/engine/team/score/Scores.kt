/*
 * Tracks integer scores per candidate plus a short countdown after each increase, which drives a
 * flashing display color; countdowns only shrink when tick is called.
 */
package com.ralritro.engine.team.score

import net.kyori.adventure.text.format.NamedTextColor

open class Scores<T> {
    protected val scores = mutableMapOf<T, Int>()
    private val scoreChangeTicks = mutableMapOf<T, Int>()
    val candidates: Set<T> get() = scores.keys.toSet()
    val values: Map<T, Int> get() = scores.toMap()

    fun tick() {
        // Works on a copy of the keys so that entries can be removed inside the loop.
        scoreChangeTicks.toMap().keys.forEach {
            val newValue = scoreChangeTicks.computeIfPresent(it) { _, v -> v - 1 }
            if (newValue == 0) {
                scoreChangeTicks.remove(it)
            }
        }
    }

    fun add(candidate: T, score: Int = 1): Int {
        val newScore = scores.getOrDefault(candidate, 0) + score
        scores[candidate] = newScore
        // Only add restarts the 24-tick countdown; set leaves it untouched.
        scoreChangeTicks[candidate] = 24
        return newScore
    }

    fun set(candidate: T, score: Int) {
        scores[candidate] = score
    }

    fun get(candidate: T): Int {
        return scores.getOrDefault(candidate, 0)
    }

    fun getChangeTicks(candidate: T): Int? {
        return scoreChangeTicks[candidate]
    }


    // Blinks in 3-tick intervals while a recent score change is still counting down
    fun getFlashState(candidate: T): NamedTextColor? {
        val ticks = getChangeTicks(candidate)
        // For example, 24 ticks gives 8, which is even, so the color is white; 21 to 23 give 7,
        // which is odd, so the result is null; no countdown gives white.
        if (ticks != null && ticks / 3 % 2 != 0) {
            return null
        }
        return NamedTextColor.WHITE
    }

    fun getHighestScorer(): T {
        return scores.maxByOrNull { it.value }?.key ?: error("No entries")
    }
    
    fun getWinnerCandidate(maxScore: Int): T? {
        // Returns the earliest inserted candidate at or above maxScore, since mutableMapOf keeps
        // insertion order.
        return scores.entries.find { it.value >= maxScore }?.key
    }
    
    fun hasWinnerCandidate(maxScore: Int): Boolean {
        return getWinnerCandidate(maxScore) != null
    }
}
