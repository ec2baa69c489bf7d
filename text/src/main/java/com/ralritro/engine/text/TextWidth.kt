/*
 * Measures the rendered width of Adventure text by walking a component tree. Default-font
 * character widths are loaded once from a resource file into a map. The negative-space font is
 * measured through its provider, and any other font counts as zero. calculateWidth adds the
 * component's own width plus one unit per character of bold text, then recurses into the children.
 */
package com.ralritro.engine.text

import java.io.File

import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ComponentLike
import net.kyori.adventure.text.KeybindComponent
import net.kyori.adventure.text.ObjectComponent
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.TranslatableComponent
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.`object`.PlayerHeadObjectContents
import net.kyori.adventure.text.`object`.SpriteObjectContents
import net.mcbrawls.auxil.provider.font.NegativeSpaceFontProvider
import net.mcbrawls.auxil.resource

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object TextWidth {
    /**
     * If the resource cannot be found, an error is thrown when TextWidth is first initialized, so
     * every later use of the object fails.
     */
    private val DEFAULT_WIDTHS_FILE: File = resource("default_font_widths.txt") ?: error("No font widths")

    /**
     * Default font widths per character
     */
    val DEFAULT_FONT_WIDTHS = buildMap {
        // Each non-blank line holds a hex code point, optionally prefixed by a backslash-u, then
        // "=" and an integer width. A line without "=" fails the destructuring, and a malformed
        // number throws NumberFormatException.
        DEFAULT_WIDTHS_FILE.readText().lines().filter { it.isNotBlank() }.forEach { line ->
            val (hex, width) = line.split("=")
            val char = hex.removePrefix("\\u").toInt(16).toChar()
            put(char, width.toInt())
        }
    }

    const val PLAYER_HEAD_WIDTH = 8.0

    // the default font when it is set by name, as Offsets does
    private val DEFAULT_FONT_KEY = Key.key("default")

    private val logger: Logger = LoggerFactory.getLogger(TextWidth::class.java)

    fun ComponentLike.width(): Double {
        val component = asComponent()
        val style = component.style()
        return calculateWidth(component, style)
    }

    @JvmName("widthOf")
    fun width(component: ComponentLike): Double = component.width()

    /**
     * Recursively get the width of a component
     */
    fun calculateWidth(component: Component, style: Style): Double {
        var total = 0.0

        // Get the base width
        total += when (component) {
            is TextComponent -> {
                val characters = component.content();
                val key = style.font()

                (if (key == null || key == DEFAULT_FONT_KEY) {
                    // Characters missing from the map count as zero, so "ab" with widths 6 and 5
                    // measures 11.
                    characters.sumOf { DEFAULT_FONT_WIDTHS[it] ?: 0 }
                } else if (key == NegativeSpaceFontProvider.key) {
                    characters.sumOf(NegativeSpaceFontProvider::widthOf)
                } else {
                    logger.warn("Unknown font key: $key — returning 0 width")
                    0
                }).toDouble()
            }
            is ObjectComponent -> {
                when (val contents = component.contents()) {
                    is PlayerHeadObjectContents -> PLAYER_HEAD_WIDTH
                    is SpriteObjectContents -> error("Vanilla sprite width not supported")
                    else -> error("Unknown object type: ${contents::class.simpleName}")
                }
            }
            is TranslatableComponent -> {
                // Only the arguments are measured, each with its own style rather than this
                // component's. The translation key itself adds nothing.
                component.arguments().sumOf { it.asComponent().width() }
            }
            is KeybindComponent -> {
                0.0
            }
            else -> {
                logger.error("Cannot get width of ${component::class.simpleName}")
                Thread.dumpStack()
                0.0
            }
        }

        when {
            // Bold adds one unit per UTF-16 char of the content, so bold "ab" with a base width of
            // 11 totals 13.
            style.hasDecoration(TextDecoration.BOLD) && component is TextComponent -> {
                total += component.content().length
            }
        }

        // Get the width of children
        for (child in component.children()) {
            // The child's style is merged over the inherited one, so a font or bold set on a
            // parent still applies to nested text.
            val childStyle = style.merge(child.style())
            total += calculateWidth(child, childStyle)
        }

        return total
    }
}
