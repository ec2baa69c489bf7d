/*
 * Wraps a named text color and keeps its RGB integer value.
 */
package com.ralritro.engine.api.util

import net.kyori.adventure.text.format.NamedTextColor

data class StandardColor(val color: NamedTextColor) {
    val colorValue = color.value()
}
