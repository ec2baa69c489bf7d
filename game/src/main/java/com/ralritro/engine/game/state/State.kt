/*
 * Base class for one stage of a game instance's state machine. Subclasses override hooks for
 * registering instance event listeners, starting, ticking and ending. Each state logs through its
 * own logger and prefixes messages with the instance UUID.
 */
package com.ralritro.engine.game.state

import com.ralritro.engine.api.event.EventUtil
import com.ralritro.engine.game.instance.GameInstance
import net.minestom.server.entity.Player
import net.minestom.server.event.EventNode
import net.minestom.server.event.player.PlayerSpawnEvent
import net.minestom.server.event.trait.InstanceEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class State<T : GameInstance<*, T>>(val name: String) {
    /**
     * The logger is looked up by a name built from the state name, so states that share a name
     * share a logger.
     */
    private val logger: Logger = LoggerFactory.getLogger("State $name")

    /**
     * Add event listeners for this state.
     */
    open fun addEventListeners(events: EventNode<InstanceEvent>, context: StateContext, instance: T) {}

    open fun onStart(context: StateContext, instance: T, oldState: State<T>?) {}
    /**
     * The base implementation always returns false; subclasses return their own tick result.
     */
    open fun onTick(tick: Long, context: StateContext, instance: T) = false
    open fun onEnd(context: StateContext, instance: T, nextState: State<T>) {}

    fun log(instance: T, message: String) {
        logger.info("(${instance.uuid}) $message")
    }

    fun EventNode<InstanceEvent>.addPlayerJoinListener(instance: T, action: (Player, T) -> Unit) {
        with(EventUtil) {
            // The qualified receiver is needed because inside with(EventUtil) a bare this would
            // mean EventUtil, not the event node.
            this@addPlayerJoinListener.addListener(PlayerSpawnEvent::class) {
                action(it.player, instance)
            }
        }
    }
}
