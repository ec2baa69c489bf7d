package com.ralritro.engine.progression.achievement

import com.ralritro.engine.progression.quest.Quest
import java.util.concurrent.atomic.AtomicInteger

class Achievement(
    val id: String,
    val displayName: String,
    val description: String,
    tiers: List<AchievementTier>
) {

    /** Each tier's tasks with indices assigned from one counter shared across all tiers. */
    val tiers: List<AchievementTier> = run {
        // A new counter per instance restarts the numbering at 0 for each achievement.
        val counter = AtomicInteger(0)
        tiers.map { tier -> tier.copy(tasks = Quest.indexTaskNode(tier.tasks, counter)) }
    }

    /**
     * Gives null once every tier is done or for a negative count; with 3 tiers, 3 gives null.
     */
    fun tierAt(completedTiers: Int): AchievementTier? = tiers.getOrNull(completedTiers)
}
