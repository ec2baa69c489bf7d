package com.ralritro.engine.progression.quest

import com.ralritro.engine.progression.TaskNode
import java.util.concurrent.atomic.AtomicInteger

/**
 * A quest definition.
 *
 * Task indices are assigned by depth-first pre-order traversal at construction
 * time, so constructing any [Quest] from a [TaskNode] tree runs the indexing pass
 * automatically.
 */
class Quest(
    val id: String,
    val displayName: String,
    val description: String,
    tasks: TaskNode,
    val rewards: List<Any> = emptyList(),
    val family: String? = null,
) {
    /** The same tree with every [TaskNode.Single] carrying its assigned flat index. */
    val tasks: TaskNode = indexTaskNode(tasks, AtomicInteger(0))

    companion object {
        // The counter is shared across the whole recursion, so indices are unique and follow
        // pre-order. AllOf(a, AnyOf(b, c)) gives a=0, b=1, c=2. Group nodes take no index.
        fun indexTaskNode(node: TaskNode, counter: AtomicInteger): TaskNode =
            when (node) {
                is TaskNode.Single -> node.copy(index = counter.getAndIncrement())
                is TaskNode.AllOf -> node.copy(tasks = node.tasks.map { indexTaskNode(it, counter) })
                is TaskNode.AnyOf -> node.copy(tasks = node.tasks.map { indexTaskNode(it, counter) })
            }
    }
}
