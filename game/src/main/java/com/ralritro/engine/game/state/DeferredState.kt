package com.ralritro.engine.game.state

import com.ralritro.engine.api.util.TickDuration.inWholeTicks
import com.ralritro.engine.game.instance.GameInstance
import java.time.Duration
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * A state that "defers" optional game start functionality until the result is requested.
 * For example: Generating a procedurally generated map, the game can do that asynchronously
 * and the game will prevent progression until that map result is returned.
 */
abstract class DeferredState<T : GameInstance<*, T>, R>(name: String, val duration: Duration) : State<T>(name) {

    /**
     * Null until onStart; isActive treats null as active.
     */
    private var deferred: Deferred<R>? = null
    private var activeTick = 0L

    /**
     * Counted only after the deferred result completes; loading ticks do not count.
     */
    val totalTicks = duration.toKotlinDuration().inWholeTicks

    fun isActive(): Boolean {
        return deferred == null || deferred!!.isCompleted
    }

    override fun onStart(context: StateContext, instance: T, oldState: State<T>?) {
        // Runs on the driver's IO scope, off the game thread.
        val deferred = instance.stateDriver.scope.async {
            onStartSuspended(context, instance, oldState)
        }
        // The completion handler runs on the thread that completes the job, so onActiveStart may
        // run off the game thread.
        deferred.invokeOnCompletion { cause ->
            if (cause != null) return@invokeOnCompletion // onTick reports the failure on the game thread
            log(instance, "Deferred state active")
            onActiveStart(deferred.getCompleted(), context, instance, oldState)
        }
        this.deferred = deferred
    }

    suspend abstract fun onStartSuspended(context: StateContext, instance: T, oldState: State<T>?): R
    abstract fun onActiveStart(result: R, context: StateContext, instance: T, oldState: State<T>?)

    /**
     * @return if the result should return true and take up this tick
     */
    abstract fun activeTick(tick: Long, context: StateContext, instance: T): Boolean
    open fun onLoadingTick(tick: Long, context: StateContext, instance: T) {

    }

    override fun onTick(tick: Long, context: StateContext, instance: T): Boolean {
        val deferred = this.deferred
        if (deferred != null && !deferred.isCompleted) {
            onLoadingTick(tick, context, instance)
            return false
        }
        // Rethrowing on the game thread lets GameInstance.tick catch it and remove the game with
        // EXCEPTION.
        deferred?.getCompletionExceptionOrNull()?.let { throw it }
        // True ends the state at once; otherwise, with totalTicks 100, the state ends on the 100th
        // active tick.
        return if (activeTick(tick, context, instance)) true else{
            activeTick++
            // We only continue on if the num of ticks we wanted
            activeTick >= totalTicks
        }
    }

    companion object {
        /**
         * Create a pending state from the supplier, so the returned function can take the duration.
         * Useful for static context functions. Assumes the supplier knows the duration.
         */
        fun <T : GameInstance<*, T>, R> createPending(supplier: (duration: Duration) -> DeferredState<T, R>, duration: Duration) = PendingState<T>({
            supplier(duration)
        }, null)
    }
}
