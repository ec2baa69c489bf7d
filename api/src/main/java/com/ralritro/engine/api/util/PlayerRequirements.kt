/*
 * Player-count range where a null max means unbounded; construction throws IllegalStateException
 * when min exceeds max.
 */
package com.ralritro.engine.api.util

data class PlayerRequirements(val min: Int, val max: Int?) {
    init {
        check(max == null || min <= max) { "Min greater than max: $min, $max" }
    }
}
