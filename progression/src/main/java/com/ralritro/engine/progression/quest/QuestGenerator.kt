package com.ralritro.engine.progression.quest

/**
 * Produces a [Quest] from the supplied [seed].
 */
interface QuestGenerator {
    /**
     * QuestPool passes one seed to every generator it selects per window.
     */
    fun generate(seed: Long): Quest
}
