package com.ralritro.engine.text.configured

import com.ralritro.engine.text.TextWidth
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ComponentBuilder

object Overlays {

	// Each component is followed by a negative space of its own width, so all of them start at the same position
	fun overlay(vararg components: Component): Component = text {
		for (component in components) {
			append(component)
			// Each component's width is cancelled, so the whole overlay is 0 wide.
			with(Offsets) { appendSpace(-TextWidth.width(component)) }
		}
	}

	fun overlayCentered(vararg components: Component): Component = overlay(*components.map { component ->
		text {
			// Moving left by half the width aligns the centres. With the overlay's cancelling
			// space, each part still nets 0.
			with(Offsets) { appendSpace(-TextWidth.width(component) / 2) }
			append(component)
		}
	}.toTypedArray())

	fun <B : ComponentBuilder<*, B>> B.appendOverlayCentered(vararg components: Component): B =
		this.append(overlayCentered(*components))

	fun Component.appendOverlayCentered(vararg components: Component): Component =
		this.append(overlayCentered(*components))

	// Centers every component on the background and ends the cursor after the background
	fun overlayCenteredSingleBackground(background: Component, vararg components: Component): Component = text {
		append(background)
		// The cursor is back at the background's start before the components are placed.
		with(Offsets) { appendSpace(-TextWidth.width(background)) }

		for (component in components) {
			with(Offsets) {
				appendTransient(
					Math.rint((TextWidth.width(background) - TextWidth.width(component)) / 2).toInt(),
					component
				)
				appendSpace(-TextWidth.width(component))
			}
		}

		// After the loop the cursor is at the background's start, so this leaves it at the
		// background's end.
		with(Offsets) { appendSpace(TextWidth.width(background)) }
	}
}
