/*
 * Mannequin-based NPC that shows a given skin, stays in place with no gravity or physics, and
 * carries its own nametag. Spawning places the nametag at the NPC's instance and position, where
 * the nametag's own spawn mounts it onto this NPC. Despawning removes the nametag.
 */
package com.ralritro.engine.entity.npc

import net.minestom.server.entity.EntityType
import net.minestom.server.entity.LivingEntity
import net.minestom.server.entity.PlayerSkin
import net.minestom.server.entity.metadata.avatar.MannequinMeta
import net.minestom.server.network.player.ResolvableProfile

open class NpcEntity(
    val name: String,
    val skin: PlayerSkin,
) : LivingEntity(EntityType.MANNEQUIN) {
    /**
     * Built once per NPC, with this NPC as its parent.
     */
    val nametag = BasicNametagEntity(this, name)

    init {
        setNoGravity(true)
        hasPhysics = false

        editEntityMeta(MannequinMeta::class.java) { meta ->
            meta.setProfile(ResolvableProfile(skin))
        }
    }

    override fun spawn() {
        // The nametag's spawn then adds it as a passenger of this NPC.
        nametag.setInstance(instance, position)
    }

    override fun despawn() {
        nametag.remove()
    }
}
