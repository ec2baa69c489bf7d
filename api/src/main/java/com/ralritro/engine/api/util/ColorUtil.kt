package com.ralritro.engine.api.util

import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor

object ColorUtil {

    /**
     * Throws NumberFormatException when the input is not a color name, a hex code or an integer.
     */
    fun parseString(input: String): TextColor =
        // Check if it is a named color (Ex: "blue")
        NamedTextColor.NAMES.value(input)
        // Check if it is Html Color Code
            ?: TextColor.fromHexString(input)
        // Check if it is an integer
            ?: input.toInt().let {
                TextColor.color(it)
            }

}
