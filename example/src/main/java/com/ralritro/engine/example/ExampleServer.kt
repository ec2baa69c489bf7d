/*
 * Runs a Minestom server whose lobby is a grass-filled instance with a jump pad and a talking NPC,
 * and puts every player who spawns there into the duel queue. When the queue matches a pair,
 * DuelQueue builds a GameContext whose config has teams processed for those players, then starts a
 * DuelGame on a stone floor. The game's schedule announces "Fight!" and then "Game over". On
 * removal it sends its players back to the lobby and unregisters its instance a tick later.
 */
package com.ralritro.engine.example

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import com.ralritro.engine.api.event.EventUtil.addListener
import com.ralritro.engine.api.event.PlayerTagInitEvent
import com.ralritro.engine.api.util.PlayerRequirements
import com.ralritro.engine.entity.npc.Interactable
import com.ralritro.engine.entity.npc.InteractableNpcEntity
import com.ralritro.engine.entity.pad.JumpPadEntity
import com.ralritro.engine.game.GameCreationReason
import com.ralritro.engine.game.GameRemovalReason
import com.ralritro.engine.game.config.GameConfig
import com.ralritro.engine.game.context.GameContext
import com.ralritro.engine.game.instance.GameInstance
import com.ralritro.engine.game.state.PendingState
import com.ralritro.engine.game.state.State
import com.ralritro.engine.game.state.StateContext
import com.ralritro.engine.game.state.driver.ScheduleStateHandler
import com.ralritro.engine.queue.QueueConfig
import com.ralritro.engine.queue.QueueHandler
import com.ralritro.engine.queue.QueuedPlayer
import com.ralritro.engine.queue.ScheduledMatch
import com.ralritro.engine.team.TeamConfig
import com.ralritro.engine.team.TeamHandler
import com.ralritro.engine.team.model.DuelTeamModel
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import net.kyori.adventure.text.Component
import net.minestom.server.MinecraftServer
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Player
import net.minestom.server.entity.PlayerSkin
import net.minestom.server.event.EventNode
import net.minestom.server.event.player.AsyncPlayerConfigurationEvent
import net.minestom.server.event.player.PlayerSpawnEvent
import net.minestom.server.event.trait.InstanceEvent
import net.minestom.server.instance.Instance
import net.minestom.server.instance.block.Block
import net.minestom.server.world.DimensionType
import org.slf4j.LoggerFactory

/**
 * A small Minestom server using the engine: a lobby with a jump pad and an NPC, where every player
 * joins the duel queue, and a matched pair plays a short game before coming back.
 */
fun main() {
    // Init comes first because the Minestom managers used below are only available after it.
    val server = MinecraftServer.init()
    PlayerTagInitEvent.initialize()
    JumpPadEntity.initialize()
    Interactable.initialize()

    val lobby = MinecraftServer.getInstanceManager().createInstanceContainer()
    // fillHeight's upper bound is exclusive, so blocks fill y 0 to 39 and the walkable surface is
    // y 40. That is why every position here uses 40.
    lobby.setGenerator { it.modifier().fillHeight(0, 40, Block.GRASS_BLOCK) }
    JumpPadEntity(verticalPower = 3.0, horizontalPower = 6.0).setInstance(lobby, Pos(0.0, 40.0, 6.0))
    object : InteractableNpcEntity("Guide", PlayerSkin("", "")) {
        override fun interact(player: Player) = player.sendMessage(Component.text("Wait here: the queue matches you with the next player."))
    }.setInstance(lobby, Pos(4.0, 40.0, 0.0, 90f, 0f))

    val queue = DuelQueue(lobby)
    // The queue is initialized before the spawn listener that calls queue.queue is registered.
    queue.initialize()

    val events = MinecraftServer.getGlobalEventHandler()
    events.addListener(AsyncPlayerConfigurationEvent::class) {
        // Every connecting player is routed into the lobby, and respawns land on its surface at
        // the origin.
        it.spawningInstance = lobby
        it.player.respawnPoint = Pos(0.0, 40.0, 0.0)
    }
    // Only spawns in the lobby queue a player. Returning players from DuelGame.removeInstance
    // spawn there again, so they re-enter the duel queue automatically.
    events.addListener(PlayerSpawnEvent::class) { if (it.instance == lobby) queue.queue(it.player, DUEL) }

    val address = System.getenv("ENGINE_ADDRESS") ?: "localhost"
    // An unset ENGINE_PORT gives 25565, and a non-numeric value throws NumberFormatException from
    // toInt.
    val port = System.getenv("ENGINE_PORT")?.toInt() ?: 25565
    server.start(address, port)
    LoggerFactory.getLogger("Example").info("Listening on $address:$port")
}

/**
 * min and max go straight into PlayerRequirements, so DUEL requires exactly two players.
 */
class Mode(override val title: String, min: Int, max: Int) : QueueConfig(PlayerRequirements(min, max))

val DUEL = Mode("Duel", 2, 2)

class DuelQueue(private val lobby: Instance) : QueueHandler<Mode>(setOf(DUEL)) {
    override suspend fun onMatchDispatch(config: Mode, queuedPlayers: Collection<QueuedPlayer>) {
        val participants = queuedPlayers.map { it.player.uuid }
        // The config is processed with the matched UUIDs before the game exists, so TeamHandler
        // sees teams already filled for these participants.
        DuelGame(lobby, GameContext(participants, GameCreationReason.QUEUE, DuelConfig().processOnInitialize(participants))).startGame()
    }

    override fun onScheduledMatchTimerReset(match: ScheduledMatch<Mode>) {}
}

data class DuelConfig(val teams: TeamConfig = TeamConfig(DuelTeamModel())) : GameConfig<DuelConfig> {
    override val codec: Codec<DuelConfig> get() = CODEC

    /**
     * Returns a new copy with processed teams and leaves the receiver unchanged.
     */
    override fun processOnInitialize(participants: Collection<UUID>) = copy(teams = teams.processOnInitialize(participants))

    companion object {
        // Encodes as a map with a single "teams" key. Decoding input without that key fails in
        // fieldOf with IllegalArgumentException.
        val CODEC: Codec<DuelConfig> = RecordCodecBuilder.create {
            it.group(TeamConfig.CODEC.fieldOf("teams").forGetter(DuelConfig::teams)).apply(it, ::DuelConfig)
        }
    }
}

class Announcement(private val text: String) : State<DuelGame>(text) {
    /**
     * Sends the state's text to everyone in the game instance when the state starts.
     */
    override fun onStart(context: StateContext, instance: DuelGame, oldState: State<DuelGame>?) = instance.sendMessage(Component.text(text))
}

class DuelGame(private val lobby: Instance, context: GameContext<DuelConfig>) :
    GameInstance<DuelConfig, DuelGame>(context, DimensionType.OVERWORLD) {
    override val stateDriver = ScheduleStateHandler(this)
    override val teamHandler = TeamHandler(config.teams)

    override suspend fun initializeWorld() = setGenerator { it.modifier().fillHeight(0, 40, Block.STONE) }

    override fun initializeEvents(events: EventNode<InstanceEvent>) {}

    override fun initializeSchedule() {
        // Two states are queued in order, each paired with its duration.
        stateDriver.add(PendingState({ Announcement("Fight!") }, 30.seconds))
        stateDriver.add(PendingState({ Announcement("Game over") }, 5.seconds))
    }

    /**
     * Members of the first configured team spawn at z = -8 facing +z (yaw 0). Everyone else spawns
     * at z = 8 with yaw 180, so both sides face each other across the origin.
     */
    override fun getSpawnPos(player: Player) = if (teamHandler[player.uuid] == config.teams.teams.first()) Pos(0.0, 40.0, -8.0) else Pos(0.0, 40.0, 8.0, 180f, 0f)

    override suspend fun rejoin(player: Player) {
        player.setInstance(this, getSpawnPos(player))
    }

    override suspend fun removeInstance(reason: GameRemovalReason) {
        logger.info("Game removed: $reason")
        players.forEach { it.setInstance(lobby, Pos(0.0, 40.0, 0.0)) }
        // Unregistering waits until the next tick, after every player has been sent to the lobby.
        MinecraftServer.getSchedulerManager().scheduleNextTick { MinecraftServer.getInstanceManager().unregisterInstance(this) }
    }
}
