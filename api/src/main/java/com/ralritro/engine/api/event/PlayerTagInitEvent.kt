/*
 * Collects tag values for a player on their first configuration pass and writes them to the player
 * once every listener has run. initialize registers a global listener that dispatches this event,
 * listeners record tag and value pairs through initTag, and the pairs are then applied in
 * recording order, so a later entry for the same tag wins.
 */
package com.ralritro.engine.api.event

import com.ralritro.engine.api.event.EventUtil.addListener
import java.util.UUID
import net.minestom.server.MinecraftServer
import net.minestom.server.entity.Player
import net.minestom.server.event.EventDispatcher
import net.minestom.server.event.player.AsyncPlayerConfigurationEvent
import net.minestom.server.event.trait.PlayerInstanceEvent
import net.minestom.server.tag.Tag

class PlayerTagInitEvent(
    private val _player: Player
) : PlayerInstanceEvent {

    override fun getPlayer(): Player = _player

    private val entries = mutableListOf<TagEntry<*>>()

    fun <T> initTag(tag: Tag<T>, value: T) : T {
        entries.add(TagEntry(tag, value))
        return value
    }

    inline fun <T> initPlayerTag(tag: Tag<T>, value: (Player) -> T) : T =
        initTag(tag, value(player))

    inline fun <T> initPlayerUuidTag(tag: Tag<T>, value: (UUID) -> T) : T =
        initTag(tag, value(player.uuid))

    private data class TagEntry<T>(
        val tag: Tag<T>,
        val value: T,
    ) {
        fun setTag(player: Player) = player.setTag(tag, value)
    }

    companion object {

        fun initialize() {
            val events = MinecraftServer.getGlobalEventHandler()

            events.addListener(AsyncPlayerConfigurationEvent::class) {
                if (it.isFirstConfig) {
                    val player = it.player
                    val initEvent = PlayerTagInitEvent(player)

                    EventDispatcher.call(initEvent)
                    // Tags are written only after dispatch returns, so during the event listeners
                    // cannot read each other's values from the player.
                    initEvent.entries.forEach { it.setTag(player) }
                }
            }
        }
    }
}
