/*
 * Kotlin helpers for building Minestom event trees. registerChild creates a filtered child node,
 * lets the block attach listeners to it, then adds it to the receiver, and the listener helpers
 * turn a Kotlin class and lambda into a Java addListener call. The cancel helpers set isCancelled
 * only on events that implement CancellableEvent and leave other events untouched.
 */
package com.ralritro.engine.api.event

import kotlin.reflect.KClass
import net.minestom.server.event.Event
import net.minestom.server.event.EventFilter
import net.minestom.server.event.EventNode
import net.minestom.server.event.trait.CancellableEvent
import net.minestom.server.event.trait.InstanceEvent

object EventUtil {

    inline fun <T : Event, H> EventNode<T>.registerChild(name: String, filter: EventFilter<T, H>, priority: Int = 0, crossinline function: EventNode<T>.() -> Unit) {
        // The block runs on the child before addChild, so its listeners and subnodes are already
        // in place when the child joins the tree.
        val child = EventNode.type<T, H>(name, filter)
            .setPriority(priority)
            .apply(function)

        addChild(child)
    }

    inline fun EventNode<InstanceEvent>.registerChild(name: String, priority: Int = 0, crossinline function: EventNode<InstanceEvent>.() -> Unit) {
        registerChild(name, EventFilter.INSTANCE, priority, function)
    }

    @OptIn(ExperimentalStdlibApi::class)
    inline fun <T : Event, E : T> EventNode<T>.addListener(clazz: KClass<E>, crossinline consumer: (E) -> Unit) {
        addListener(clazz.java) { consumer(it) }
    }

    fun <T : Event, E : T> EventNode<T>.alwaysCancel(clazz: KClass<E>) =
        addListener(clazz) { (it as? CancellableEvent)?.isCancelled = true }

    fun <T : Event, E : T> EventNode<T>.cancelIf(clazz: KClass<E>, consumer: (E) -> Boolean) {
        addListener(clazz) {
            if (it is CancellableEvent && consumer(it)) {
                it.isCancelled = true
            }
        }
    }

    fun <T : Event, E : T> EventNode<T>.replace(clazz: KClass<E>, consumer: E.() -> Unit) {
        // The consumer runs for every event of the class, but only cancellable events are
        // cancelled afterwards.
        addListener(clazz) {
            consumer(it)
            (it as? CancellableEvent)?.isCancelled = true
        }
    }

}
