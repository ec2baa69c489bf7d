/*
 * Turns pixel distances into strings of a negative-space font so that text can be nudged
 * horizontally. space makes a bare gap. transient shifts one component while leaving the position
 * of the following text unchanged. offset places a gap before or after a component depending on
 * its sign. Each helper has extensions for both Component and builders that append its result.
 */
package com.ralritro.engine.text.configured

import kotlin.math.round
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ComponentBuilder
import net.kyori.adventure.text.format.Style
import net.mcbrawls.auxil.provider.font.NegativeSpaceFontProvider

object Offsets {
    fun space(pixels: Double): Component {
        // kotlin.math.round rounds half to even, so 2.5 becomes 2 and 3.5 becomes 4.
        val truePixels = round(pixels).toInt()
        return Component.text(NegativeSpaceFontProvider.get(truePixels)).font(NegativeSpaceFontProvider.key)
    }

    fun Component.appendSpace(pixels: Double): Component {
        return append(space(pixels))
    }

    fun <T : ComponentBuilder<*, T>> T.appendSpace(pixels: Double): T {
        return append(space(pixels))
    }

    fun transient(offset: Int, component: Component): Component {
        // Cancel early if it is unaffected
        if (offset == 0) {
            return component
        }

        // The component sits between a shift of offset and a shift of -offset, so the text after
        // it starts where it would have without the shift.
        val positive = NegativeSpaceFontProvider.get(offset)
        val negative = NegativeSpaceFontProvider.get(-offset)

        // The component fills the %s slot. Its fallback default font keeps it from inheriting the
        // space font set on the wrapper.
        return Component
            .translatable(
                "$positive%s$negative",
                component
                    .applyFallbackStyle(Style.style().font(Key.key("default")).build())
            )
            .font(NegativeSpaceFontProvider.key)
    }

    fun Component.appendTransient(offset: Int, component: Component): Component {
        return append(transient(offset, component))
    }

    fun <T : ComponentBuilder<*, T>> T.appendTransient(offset: Int, component: Component): T {
        return append(transient(offset, component))
    }

    // Offsets for positive and negative
    fun offset(offset: Double, component: Component): Component {
        // Cancel early if it is unaffected
        if (offset == 0.0) {
            return component
        }

        // A negative offset puts the gap after the component and a positive one puts it before,
        // both using the absolute distance.
        if (offset < 0.0) {
            return text {
                append(component)
                appendSpace(-offset)
            }
        }

        if (offset > 0.0) {
            return text {
                appendSpace(offset)
                append(component)
            }
        }

        // Only a NaN offset fails all three comparisons and reaches this.
        error("Invalid state")
    }

    fun Component.appendOffset(offset: Double, component: Component): Component {
        return append(offset(offset, component))
    }

    fun <T : ComponentBuilder<*, T>> T.appendOffset(offset: Double, component: Component): T {
        return append(offset(offset, component))
    }
}
