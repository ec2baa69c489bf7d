/*
 * Lists the outcomes of an attempt to move to the next state; only SUCCESS counts as success.
 */
package com.ralritro.engine.game.state

enum class ProgressionResult(val message: String) {
    WITHIN_DEFERRED("Cannot progress within the start of a deferred state"),
    NO_STATE("No state"),
    SUCCESS("Progressed to the next state")
    ;
    val success get() = this == SUCCESS
}
