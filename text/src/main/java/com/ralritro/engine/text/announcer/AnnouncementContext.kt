/*
 * Wraps announcement text in a scheme's primary color and, when a sprite is set, adds a bracketed
 * sprite prefix; the extension function sends the result to an audience.
 */
package com.ralritro.engine.text.announcer

import com.ralritro.engine.text.configured.text

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component

/**
 * An announcement context sets prefixes and the color scheme for
 * announcing messages, e.g. death, elimination, etc.
 */
data class AnnouncementContext(
    val sprite: Component?,
    val scheme: DualColorScheme,
    val bracketStyle: BracketStyle,
) {
    /**
     * With a sprite, the prefix is the bracket prefix, the sprite, then the bracket suffix plus a
     * space, such as "(" sprite ") " for SOFT. Both brackets use the secondary color.
     */
    fun createPrefix(): Component = if (sprite == null) {
        Component.empty()
    } else {
        text {
            append((Component.text(bracketStyle.prefix).color(scheme.secondaryColor)))
            append(sprite)
            append(Component.text(bracketStyle.suffix + " ").color(scheme.secondaryColor))
        }
    }

    fun createAnnouncement(component: Component): Component {
        // The primary color applies only where the component has no color of its own.
        val builtComponent = component.colorIfAbsent(scheme.primaryColor)
        return if (sprite != null) {
            text {
                append(createPrefix())
                append(builtComponent)
            }
        } else {
            builtComponent
        }
    }

    companion object {
        val EMPTY = AnnouncementContext(null, DualColorScheme.INFO, BracketStyle.SOFT)

        fun Audience.announce(factory: Component, context: AnnouncementContext) {
            sendMessage(context.createAnnouncement(factory))
        }
    }
}
