/*
 * Builds reusable text pieces for a UI: segmented progress bars, eased slide offsets, player heads
 * and portraits, item sprites, versus lines, centred screen backgrounds and clickable links. Most
 * builders compose children through the text DSL, which returns a lone child unwrapped. They use
 * Offsets to insert pixel gaps or shifted content. The object holds no mutable state, so its
 * functions can be called in any order.
 */
package com.ralritro.engine.text.configured

import kotlin.math.ceil
import com.ralritro.engine.text.configured.Offsets.appendSpace
import com.ralritro.engine.text.configured.Offsets.appendTransient
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.ShadowColor
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.`object`.ObjectContents
import net.kyori.adventure.text.`object`.PlayerHeadObjectContents
import net.minestom.server.entity.Player
import net.minestom.server.item.Material
import java.util.UUID

object Components {

    /**
     * Progress will be a value between 0 and 1
     */
    fun createChunkyProgress(
        width: Int,
        progress: Float,
        filledSprite: Component,
        emptySprite: Component,
        color: TextColor = NamedTextColor.WHITE
    ): Component {
        // Example: width 10 and progress 0.25 give 3 filled and 7 empty sprites, because the
        // filled share is rounded up.
        val (filledWidth, unfilledWidth) = calculateProgressWidths(width, progress)
        // Filled sprites take the given color while empty ones are always gray, and a width of 0
        // yields an empty component.
        return text { for (i in 0 until filledWidth) append(filledSprite.color(color)); for (i in 0 until unfilledWidth) append(emptySprite.color(NamedTextColor.GRAY)) }
    }

    private fun calculateProgressWidths(width: Int, progress: Float): Pair<Int, Int> {
        // Progress outside 0..1 is clamped first, so for a non-negative width the two counts
        // always sum to width and neither is negative.
        val filledWidth = ceil(width * progress.coerceIn(0f, 1f)).toInt()
        val unfilledWidth = width - filledWidth
        return Pair(filledWidth, unfilledWidth)
    }

    /**
     * Returns null once progress reaches 1. Otherwise the offset shrinks from 43 + width at
     * progress 0 toward 3 + width; at progress 0.5 the ease is 0.875, giving 40 * 0.125 + width +
     * 3 = 8 + width.
     */
    fun getEasedOffset(progress: Double, width: Double = 0.0): Double? {
        if (progress >= 1.0) {
            return null
        }

        val eased = getEase(progress)
        return 40 * (1 - eased) + width + 3
    }

    fun getEase(progress: Double): Double {
        // Cubic ease-out, which moves fast at first and slows as progress nears 1; for example,
        // 0.5 maps to 0.875.
        return 1 - (1 - progress).let { it * it * it }
    }

    fun createPlayerHead(player: Player): Component = createPlayerHead(player.uuid)
    fun createPlayerHead(uuid: UUID): Component =
        Component.`object`(ObjectContents.playerHead(uuid))

    fun createPlayerHead(skin: PlayerHeadObjectContents.SkinSource): Component =
        Component.`object`(ObjectContents.playerHead(skin))

    fun createPlayerPortrait(player: Player): Component =
        createPlayerHead(player)
            .color { 156 shl 16 or (185 shl 8) or 44 }
            .shadowColor(ShadowColor.none())

    fun createPlayerNameWithHead(player: Player): Component {
        return text {
            append(
                createPlayerHead(player).color(NamedTextColor.WHITE)
            )
            // With two children the DSL wraps them in a parent, so the hover event covers the head
            // and the name together.
            append(Component.text(" ${player.username}"))
        }.hoverEvent(player.asHoverEvent())
    }

    private val ITEM_ATLAS: Key = Key.key("items")

    fun itemObject(material: Material): Component {
        val spriteKey = resolveSpriteKey(material)
        return Component.`object` { it.contents(ObjectContents.sprite(ITEM_ATLAS, spriteKey)) }
    }

    private fun resolveSpriteKey(material: Material): Key {
        val key = material.key()
        // The crossbow is the one material mapped to a suffixed sprite name.
        val value = if (material == Material.CROSSBOW)
            key.value() + "_pulling_0"
        else
            key.value()
        // Example: minecraft:stone becomes minecraft:item/stone, looked up in the items atlas.
        return Key.key(key.namespace(), "item/$value")
    }

    private const val VERSUS_SEPARATOR = "|"

    fun <T> createVersusForN(
        entries: List<T>,
        affix: (T) -> Component,
        content: (T) -> Component
    ): Component {
        return text {
            // Exactly two entries form a mirrored layout: affix, content, separator, content,
            // affix.
            if (entries.size == 2) {
                val first = entries[0]
                val second = entries[1]
                append(affix(first))
                appendSpace(1.0)
                append(content(first))
                appendSpace(3.0)
                append(Component.text(VERSUS_SEPARATOR))
                appendSpace(3.0)
                append(content(second))
                appendSpace(1.0)
                append(affix(second))
            } else {
                // Any other count shows only the affixes joined by the separator with 3-pixel
                // gaps, and content is never called. An empty list gives an empty component, and a
                // single entry returns its affix alone.
                entries.forEachIndexed { index, entry ->
                    if (index != 0) {
                        appendSpace(3.0)
                        append(Component.text(VERSUS_SEPARATOR))
                        appendSpace(3.0)
                    }
                    append(affix(entry))
                }
            }
        }
    }

    fun createScreenBackground(sprite: Component, indent: Int, vararg overlays: Component): Component {
        return text {
            // Shifts the centred background left by indent pixels without moving what follows. As
            // the only child, it is returned unwrapped.
            appendTransient(-indent, Overlays.overlayCenteredSingleBackground(sprite, *overlays))
        }
    }

    fun link(
        label: String,
        url: String,
        iconComponent: Component? = null
    ): Component {
        return text {
            append(label)
            if (iconComponent != null) {
                appendSpace(1.0)
                append(iconComponent)
            }
        }.hoverEvent(HoverEvent.showText(Component.text(url.removePrefix("https://")))).clickEvent(ClickEvent.openUrl(url))
    }
}
