/*
 * Each node checks satisfaction against a map from leaf index to progress count, and singleNodes
 * flattens the tree into its leaves in depth-first, left-to-right order.
 */
package com.ralritro.engine.progression

/**
 * Recursive composition tree for objectives. Leaves track a single progress key;
 * internal nodes combine children via AND / OR.
 */
sealed class TaskNode {

    /**
     * The index defaults to -1, so an unindexed leaf looks up progress under key -1.
     */
    data class Single(val key: ProgressKey, val count: Long, val index: Int = -1) : TaskNode() {
        override fun isSatisfied(progress: Map<Int, Long>): Boolean {
            // A missing entry counts as 0: count 3 with progress 5 is met, while count 3 with no
            // entry is not.
            return (progress[index] ?: 0L) >= count
        }
        override fun collectSingleNodes(acc: MutableList<Single>) {
            acc.add(this)
        }
    }

    /**
     * An empty tasks list makes AllOf satisfied but AnyOf never satisfied.
     */
    data class AllOf(val tasks: List<TaskNode>) : TaskNode() {
        override fun isSatisfied(progress: Map<Int, Long>): Boolean =
            tasks.all { it.isSatisfied(progress) }

        override fun collectSingleNodes(acc: MutableList<Single>) {
            for (t in tasks) t.collectSingleNodes(acc)
        }
    }

    data class AnyOf(val tasks: List<TaskNode>) : TaskNode() {
        override fun isSatisfied(progress: Map<Int, Long>): Boolean =
            tasks.any { it.isSatisfied(progress) }

        override fun collectSingleNodes(acc: MutableList<Single>) {
            for (t in tasks) t.collectSingleNodes(acc)
        }
    }

    abstract fun isSatisfied(progress: Map<Int, Long>): Boolean
    abstract fun collectSingleNodes(acc: MutableList<Single>)

    fun singleNodes(): List<Single> {
        val acc = mutableListOf<Single>()
        collectSingleNodes(acc)
        return acc
    }
}
