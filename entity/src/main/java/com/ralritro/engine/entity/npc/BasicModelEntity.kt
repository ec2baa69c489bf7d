/*
 * Item display entity that shows a custom item model and rides on a parent entity rather than
 * standing by itself.
 */
package com.ralritro.engine.entity.npc

import net.kyori.adventure.key.Key
import net.minestom.server.component.DataComponents
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityType
import net.minestom.server.entity.metadata.display.ItemDisplayMeta
import net.minestom.server.item.ItemStack
import net.minestom.server.item.Material

class BasicModelEntity(
    val parent: Entity,
    model: Key,
) : Entity(EntityType.ITEM_DISPLAY) {
    init {
        // The feather only carries the model: the item model component, set from the key's string
        // form, decides what the client renders.
        editEntityMeta(ItemDisplayMeta::class.java) { meta ->
            meta.itemStack = ItemStack.builder(Material.FEATHER)
                .set(DataComponents.ITEM_MODEL, model.toString()).build()
        }
    }

    override fun spawn() {
        // Mounting as a passenger makes the model follow the parent as it moves.
        parent.addPassenger(this)
    }
}
