package com.ralritro.engine.text.announcer

import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor

/**
 * A color scheme that keeps track of two colors: primary and secondary. It
 * is used in [AnnouncementContext] to style the announcement. The secondary
 * color is optional and defaults to the primary color.
 */
enum class DualColorScheme(
    val primaryColor: TextColor,
    val secondaryColor: TextColor = primaryColor,
) {
    /**
     * Only INFO sets a distinct secondary color; every other entry also colors its brackets in the
     * primary color.
     */
    INFO(NamedTextColor.YELLOW, NamedTextColor.WHITE),
    PURCHASE(NamedTextColor.GOLD),
    DEATH(NamedTextColor.GRAY),
    ELIMINATION(NamedTextColor.RED),
    EXPERIENCE(NamedTextColor.WHITE),
    REWARD(NamedTextColor.WHITE),
    ERROR(NamedTextColor.RED),
    WARNING(NamedTextColor.YELLOW),
    MESSAGE(NamedTextColor.LIGHT_PURPLE),
    FRIEND(NamedTextColor.YELLOW),
    /**
     * PARTY is the only entry using an RGB color rather than a named one.
     */
    PARTY(TextColor.color(0x5B9BD5)),
    BRAND(NamedTextColor.WHITE),
    GAME(NamedTextColor.WHITE),
}
