package com.ralritro.engine.queue

import com.ralritro.engine.api.util.PlayerRequirements

abstract class QueueConfig(val requirements: PlayerRequirements) {
    abstract val title: String

    /**
     * @param size the size of the group.
     *
     * @return true if this queue is able to accommodate a group of the provided size.
     */
    open fun canAccommodateGroup(size: Int): Boolean = true

    /**
     * Printing a config shows just its title, the same text SpecificQueue uses as its description.
     */
    override fun toString(): String {
        return title
    }
}
