/*
 * Holds one tier's name, task tree and untyped rewards, empty by default.
 */
package com.ralritro.engine.progression.achievement

import com.ralritro.engine.progression.TaskNode

data class AchievementTier(
    val name: String,
    val tasks: TaskNode,
    val rewards: List<Any> = emptyList()
)
