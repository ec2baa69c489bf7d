package com.ralritro.engine.progression.quest

import java.time.Instant

/**
 * Defines the reset windows of a [QuestPool].
 */
interface QuestResetPolicy {
    /** Key identifying the current window. */
    fun windowKey(): String

    /** When the current window resets. */
    fun nextResetAt(): Instant
}
