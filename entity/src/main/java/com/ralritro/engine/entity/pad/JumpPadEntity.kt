package com.ralritro.engine.entity.pad

import com.ralritro.engine.api.event.EventUtil.addListener
import com.ralritro.engine.api.event.PlayerTagInitEvent
import com.ralritro.engine.entity.Collidable
import net.kyori.adventure.sound.Sound
import net.minestom.server.MinecraftServer
import net.minestom.server.ServerFlag
import net.minestom.server.collision.CollisionUtils
import net.minestom.server.component.DataComponents
import net.minestom.server.coordinate.Pos
import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityType
import net.minestom.server.entity.LivingEntity
import net.minestom.server.entity.Player
import net.minestom.server.entity.RelativeFlags
import net.minestom.server.entity.attribute.Attribute
import net.minestom.server.entity.metadata.display.ItemDisplayMeta
import net.minestom.server.event.EventDispatcher
import net.minestom.server.event.player.PlayerTickEvent
import net.minestom.server.item.ItemStack
import net.minestom.server.item.Material
import net.minestom.server.network.packet.server.play.EntityTeleportPacket
import net.minestom.server.network.packet.server.play.ParticlePacket
import net.minestom.server.particle.Particle
import net.minestom.server.tag.Tag
import kotlin.math.sqrt

/**
 * Represents a jump pad in-game
 * It is an item display entity
 *
 * It handles and applies velocity to the player hitting the jumppad.
 * When a player uses this to jump it will apply velocity client-side.
 *
 *  @param verticalPower How many blocks the player will be thrown up in the air in a vacuum.
 *  @param horizontalPower How many blocks the player will be thrown in the direction of the facing vector.
 *  @param modelKey The item model asset that will be displayed on the item display entity
 *  @param jumpSound The sound that is played when an entity is launched by this jump pad
 *  @param showArcPredicate When a player fails this predicate, they will not see the jump arc trajetory.
 */
class JumpPadEntity(

    val verticalPower: Double,
    val horizontalPower: Double,
    val modelKey: String? = null,
    val jumpSound: Sound? = null,
    val showArcPredicate: (Player) -> Boolean = { true }

) : Entity(EntityType.ITEM_DISPLAY), Collidable {

    /**
     * the entities that have collided this jump pad and have not left yet.
     */
    private val entities = mutableSetOf<Entity>()

    // Each pad has its own renderer, so arc state is per pad and per viewer.
    private val arcRenderer = JumpPadArcRenderer(showArcPredicate)

    /**
     * Sets up the displayed item, bounding box and gravity.
     */
    init {
        editEntityMeta(ItemDisplayMeta::class.java) { meta ->
            val item = if (modelKey != null) {
                ItemStack.builder(Material.CHORUS_FRUIT)
                    .set(DataComponents.ITEM_MODEL, modelKey)
                    .build()
            } else ItemStack.of(Material.CHORUS_FRUIT)
            meta.itemStack = item
            // Lifts the displayed model half a block above the entity position.
            meta.translation = Vec(.0, .5, .0)
        }
        // The 3 × 0.9 × 3 box is also the area update checks for collisions.
        setBoundingBox(3.0, 0.9, 3.0)
        // Keeps the pad from falling.
        setNoGravity(true)
    }

    override fun update(time: Long) {
        val collided = CollisionUtils.checkEntityCollisions(
            instance,
            boundingBox,
            this.position,
            Vec.ZERO,
            1.51,
            { true },
            CollisionUtils.blocklessCollision(
                this.position,
                Vec.ZERO
            )
        )!!
        // Only entities passing filterCollision count as on the pad.
        val currentEntities = collided.map { it.entity() }.filter { filterCollision(it) }.toSet()

        // Enter and exit fire on change only, so an entity staying on the pad is launched once per
        // visit.
        val newEntities = currentEntities - entities
        val oldEntities = entities - currentEntities

        newEntities.forEach(::onEnter)
        oldEntities.forEach(::onExit)

        // The set is replaced only after the callbacks, so they see the previous tick's occupants.
        entities.clear()
        entities.addAll(currentEntities)

        // The renderer's /2 arithmetic relies on being called on even alive ticks only.
        if (aliveTicks % 2 == 0L) arcRenderer.tick(this)
    }

    /**
     * Decides which colliding entities can use the jump pad.
     */
    open fun filterCollision(entity: Entity): Boolean {
        // Only entities at or above the pad's y count, so entities below it are ignored.
        return entity.position.y() >= this.position.y()
    }

    /**
     * Entity will collide with the jump pad.
     */
    open fun onEnter(entity: Entity) {
        applyJumpVelocity(entity)
        playJumpEffects(entity)
        EventDispatcher.call(JumpPadTriggerEvent(this, entity))
    }

    private fun applyJumpVelocity(entity: Entity) {
        // Entities that are not LivingEntity use the default gravity.
        val gravity = (entity as? LivingEntity)?.getAttributeValue(Attribute.GRAVITY) ?: Attribute.GRAVITY.defaultValue()
        val direction = this.position.direction()
        // direction carries pitch, so a pitched pad gets a shorter horizontal part.
        val xz = direction.mul(velocityToClear(gravity, horizontalPower))
        val y = velocityToClear(gravity, verticalPower)
        val vel = Vec(xz.x(), y, xz.z())
        if (entity is Player) { // Use client-authoritative
            // The packet sets the velocity on the player's client, and is sent to viewers as well.
            entity.sendPacketToViewersAndSelf(
                EntityTeleportPacket(
                    entity.entityId,
                    Pos.ZERO,
                    vel,
                    // position and rotation relative, so only the velocity is applied
                    RelativeFlags.COORD or RelativeFlags.VIEW,
                    false
                )
            )
        } else { // Use server-authoritative
            // Entity velocity is in blocks per second, so the per-tick value is scaled, e.g. 0.5
            // per tick at 20 ticks per second becomes 10.
            entity.velocity = vel.mul(ServerFlag.SERVER_TICKS_PER_SECOND.toDouble())
        }
    }

    private fun playJumpEffects(entity: Entity) {
        if (jumpSound != null) {
            entity.viewersAsAudience.playSound(jumpSound, this)
            // A player is not among its own viewers, so it is sent the sound separately.
            if (entity is Player) entity.playSound(jumpSound, this)
        }
        if (entity is Player) {
            // The tag is set at first configuration by the listener in initialize.
            entity.getTag(TRACKER_TAG).trigger()
        }
        sendPacketsToViewers(
            ParticlePacket(
                Particle.TRIAL_SPAWNER_DETECTION,
                this.position.add(0.0, 0.6, 0.0),
                Vec(0.5, 0.02, 0.5),
                0.01f,
                40
            )
        )
    }

    /**
     * On a flat plane with no sloping issues, this is used to calculate the amount of player velocity necessary to fly a perfectly smooth arc and land flush against the ground.
     */
    internal fun velocityToClear(gravity: Double, blocks: Double): Double {
        // d_max = v^2 / (a * 2)
        // v^2 = d_max * (a * 2)
        // v = sqrt(d_max * (a * 2))
        return sqrt(blocks * (gravity * 2.0))
    }

    /**
     * Entity will stop colliding this jump pad.
     */
    open fun onExit(entity: Entity) {
    }

    companion object {

        /**
         * A transient tag holding the per-player tracker.
         */
        val TRACKER_TAG = Tag.Transient<PlayerJumpPadTracker>("jump_pad_tracker")

        fun initialize() {
            val events = MinecraftServer.getGlobalEventHandler()
            // Each player gets its own tracker; PlayerTagInitEvent.initialize must also be called
            // for this to fire.
            events.addListener(PlayerTagInitEvent::class) { e -> e.initPlayerTag(TRACKER_TAG, ::PlayerJumpPadTracker) }
            events.addListener(PlayerTickEvent::class) {
                // Advances the player's tracker every player tick, using the tag set above.
                e -> e.player.getTag(TRACKER_TAG).tick()
            }
        }

    }

}
