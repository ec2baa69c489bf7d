/*
 * Gives the game tests a minimal GameInstance: a stone world, no extra events and a schedule of
 * two logging states, with removal reasons recorded instead of acted on. startedGame connects fake
 * players to a lobby, builds a game with their UUIDs as participants and blocks until it has
 * started, so tests can start ticking right away.
 */
package com.ralritro.engine.game

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import com.ralritro.engine.api.TestServer
import com.ralritro.engine.game.config.GameConfig
import com.ralritro.engine.game.context.GameContext
import com.ralritro.engine.game.instance.GameInstance
import com.ralritro.engine.game.state.PendingState
import com.ralritro.engine.game.state.State
import com.ralritro.engine.game.state.StateContext
import com.ralritro.engine.game.state.driver.ScheduleStateHandler
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Player
import net.minestom.server.event.EventNode
import net.minestom.server.event.trait.InstanceEvent
import net.minestom.server.instance.block.Block
import net.minestom.server.world.DimensionType

data class TestConfig(val ranked: Boolean = false) : GameConfig<TestConfig> {
    override val codec: Codec<TestConfig> get() = CODEC
    /**
     * Participants don't change this config; it is returned as is.
     */
    override fun processOnInitialize(participants: Collection<UUID>) = this

    companion object {
        /**
         * Only the ranked flag is written and read, and decoding builds a config from it through
         * the constructor.
         */
        val CODEC: Codec<TestConfig> = RecordCodecBuilder.create {
            it.group(Codec.BOOL.fieldOf("ranked").forGetter(TestConfig::ranked)).apply(it, ::TestConfig)
        }
    }
}

/** A state that logs its start and end in the game. */
class Step(name: String) : State<TestGame>(name) {
    /**
     * Both hooks add to the game's log, which is how tests see which states began and ended, and
     * in what order.
     */
    override fun onStart(context: StateContext, instance: TestGame, oldState: State<TestGame>?) { instance.log += "start $name" }
    override fun onEnd(context: StateContext, instance: TestGame, nextState: State<TestGame>) { instance.log += "end $name" }
}

/** A [Step] that stays for [ticks] ticks. */
fun step(name: String, ticks: Int = 2) = PendingState({ Step(name) }, (ticks * 50).milliseconds)

class TestGame(participants: Collection<UUID> = emptyList()) :
    GameInstance<TestConfig, TestGame>(GameContext(participants, GameCreationReason.QUEUE, TestConfig()), DimensionType.OVERWORLD) {
    // Runs the states added in initializeSchedule one after another, first then second, each for
    // its pending duration.
    override val stateDriver = ScheduleStateHandler(this)
    val log = mutableListOf<String>()
    val removals = mutableListOf<GameRemovalReason>()

    // The same stone up to y=40 as TestServer's worlds, so the spawn at y=40 stands on top of it.
    override suspend fun initializeWorld() = setGenerator { it.modifier().fillHeight(0, 40, Block.STONE) }
    override fun initializeEvents(events: EventNode<InstanceEvent>) {}
    override fun initializeSchedule() {
        stateDriver.add(step("first"))
        stateDriver.add(step("second"))
    }
    override fun getSpawnPos(player: Player) = Pos(0.0, 40.0, 0.0)
    override suspend fun rejoin(player: Player) {}
    // Removal only records the reason and leaves the instance in place, so tests can still inspect
    // it.
    override suspend fun removeInstance(reason: GameRemovalReason) { removals += reason }
}

/** Connects [count] players to a lobby and starts a game with them as participants. */
fun startedGame(count: Int): Pair<TestGame, List<Player>> {
    val lobby = TestServer.createWorld()
    // Players are connected one at a time, so their usernames follow TestServer's running count in
    // list order.
    val players = List(count) { TestServer.connect(lobby) }
    val game = TestGame(players.map { it.uuid })
    // runBlocking waits for startGame to finish, so the players are already in the game when this
    // returns.
    runBlocking { game.startGame() }
    return game to players
}
