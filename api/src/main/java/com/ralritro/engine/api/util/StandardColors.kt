/*
 * Registry of fifteen standard colors, each wrapping a chat text color and kept as a constant from
 * register's return under a lowercase key. The register calls run in declaration order when the
 * object first initializes.
 */
package com.ralritro.engine.api.util

import net.kyori.adventure.text.format.NamedTextColor
import net.mcbrawls.api.registry.Registry

object StandardColors: Registry<StandardColor>() {

    /**
     * Black and dark_gray both wrap DARK_GRAY, and gray and brown both wrap GRAY, so colorValue
     * alone does not identify an entry.
     */
    val BLACK = register("black", StandardColor(NamedTextColor.DARK_GRAY))
    val GREEN = register("green", StandardColor(NamedTextColor.DARK_GREEN))
    val CYAN = register("cyan", StandardColor(NamedTextColor.DARK_AQUA))
    val PURPLE = register("purple", StandardColor(NamedTextColor.DARK_PURPLE))
    val ORANGE = register("orange", StandardColor(NamedTextColor.GOLD))
    val GRAY = register("gray", StandardColor(NamedTextColor.GRAY))
    val DARK_GRAY = register("dark_gray", StandardColor(NamedTextColor.DARK_GRAY))
    val BLUE = register("blue", StandardColor(NamedTextColor.BLUE))
    val LIME = register("lime", StandardColor(NamedTextColor.GREEN))
    val LIGHT_BLUE = register("light_blue", StandardColor(NamedTextColor.AQUA))
    val RED = register("red", StandardColor(NamedTextColor.RED))
    val PINK = register("pink", StandardColor(NamedTextColor.LIGHT_PURPLE))
    val YELLOW = register("yellow", StandardColor(NamedTextColor.YELLOW))
    val WHITE = register("white", StandardColor(NamedTextColor.WHITE))
    val BROWN = register("brown", StandardColor(NamedTextColor.GRAY))

}
