/*
 * Builds a title whose main line is the sprite tinted with one color and whose subtitle stacks
 * every collected subtitle component, each centered on the same point; cover() runs the lambda on
 * a fresh builder before build.
 */
package com.ralritro.engine.text.title

import com.ralritro.engine.text.configured.Overlays
import net.kyori.adventure.text.Component
import net.kyori.adventure.title.Title

class CoverBuilder {
	val subtitles: List<Component> = mutableListOf()

	fun subtitle(vararg components: Component) {
		(subtitles as MutableList<Component>) += components
	}

	fun build(spriteComponent: Component, color: Int, times: Title.Times): Title {
		// The lambda acts as a TextColor, returning the packed RGB int.
		val title = spriteComponent.color { color }
		val subtitle = Overlays.overlayCentered(*subtitles.toTypedArray())

		return Title.title(title, subtitle, times)
	}
}

fun cover(
	spriteComponent: Component,
	color: Int,
	times: Title.Times,
	builder: CoverBuilder.() -> Unit = {},
): Title = CoverBuilder().also(builder).build(spriteComponent, color, times)
