package com.ralritro.engine.text.configured

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.Style

fun text(factory: TextComponent.Builder.() -> Unit): Component {
    val builder = Component.text()
    builder.factory()

    // A single child is returned as is instead of being wrapped in an empty parent
    if (builder.children().size == 1)
        return builder.children()[0]

    // With zero or several children this returns an empty text parent, and zero children give an
    // empty component.
    return builder.build()
}

fun TextComponent.Builder.append(content: String, style: Style.Builder.() -> Unit = {}): TextComponent.Builder
    = this.append(Component.text(content).style(style))
