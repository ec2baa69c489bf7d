/*
 * Text display that shows a name in yellow above a parent entity. It rides the parent as a
 * passenger, so it moves with it.
 */
package com.ralritro.engine.entity.npc

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityType
import net.minestom.server.entity.metadata.display.AbstractDisplayMeta
import net.minestom.server.entity.metadata.display.TextDisplayMeta

class BasicNametagEntity(
    val parent: Entity,
    name: String,
) : Entity(EntityType.TEXT_DISPLAY) {
    init {
        editEntityMeta(TextDisplayMeta::class.java) { meta ->
            meta.setText(Component.text(name).color(NamedTextColor.YELLOW))
            // CENTER billboarding turns the text to face each viewer.
            meta.billboardRenderConstraints = AbstractDisplayMeta.BillboardConstraints.CENTER
            // Lifts the text 0.25 blocks above its mount point on the parent.
            meta.translation = Vec(0.0, 0.25, 0.0)
        }
    }

    override fun spawn() {
        parent.addPassenger(this)
    }
}
