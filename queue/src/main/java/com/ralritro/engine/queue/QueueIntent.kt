package com.ralritro.engine.queue

sealed class QueueIntent {
    /**
     * User should be put in a queue that matches one of these configurations.
     */
    data class QuickPlay<T : QueueConfig>(val configs: Set<T>) : QueueIntent() {
        override val description: String = "Quickplay"
    }

    /**
     * Only the queue corresponding to this config should be used.
     */
    data class SpecificQueue<T: QueueConfig>(val config: T) : QueueIntent() {
        override val description: String = config.title

        /**
         * Without this override, the data class would generate its own toString, so delegating to
         * the base keeps the output as the plain description.
         */
        override fun toString(): String {
            return super.toString()
        }
    }

    abstract val description: String
    override fun toString(): String {
        return description
    }
}
