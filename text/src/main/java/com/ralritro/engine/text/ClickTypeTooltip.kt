/*
 * Builds a gray tooltip line from the sprite components in their given order, then a dark gray " |
 * " separator, then the description; the String constructor first wraps plain text into a
 * component.
 */
package com.ralritro.engine.text

import com.ralritro.engine.text.configured.text

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

class ClickTypeTooltip(
    val description: Component,
    vararg val sprites: Component,
) {
    constructor(description: String, vararg sprites: Component) : this(Component.text(description), *sprites)

    fun create(): Component {
        return text {
            sprites.forEach {
                append(it)
            }
            append(Component.text(" | ").color(NamedTextColor.DARK_GRAY))
            append(description)
        }.color(NamedTextColor.GRAY)
    }
}
