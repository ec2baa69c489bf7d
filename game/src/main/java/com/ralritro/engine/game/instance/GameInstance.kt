package com.ralritro.engine.game.instance

import com.ralritro.engine.api.event.EventUtil.addListener
import com.ralritro.engine.api.event.EventUtil.registerChild
import com.ralritro.engine.game.GameCreationReason
import com.ralritro.engine.game.GameRemovalReason
import com.ralritro.engine.game.config.GameConfig
import com.ralritro.engine.game.context.GameContext
import com.ralritro.engine.game.handler.KillFeedHandler
import com.ralritro.engine.game.handler.SpectatorHandler
import com.ralritro.engine.game.state.driver.ScheduleStateHandler
import com.ralritro.engine.team.TeamHandler
import kotlinx.coroutines.runBlocking
import net.minestom.server.MinecraftServer
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Player
import net.minestom.server.event.EventNode
import net.minestom.server.event.instance.RemoveEntityFromInstanceEvent
import net.minestom.server.event.player.PlayerSpawnEvent
import net.minestom.server.event.trait.InstanceEvent
import net.minestom.server.instance.InstanceContainer
import net.minestom.server.instance.LightingChunk
import net.minestom.server.registry.RegistryKey
import net.minestom.server.scoreboard.Sidebar
import net.minestom.server.world.DimensionType
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * The self type T lets the state driver and states receive the concrete subclass.
 */
abstract class GameInstance<
        C : GameConfig<C>,
        T : GameInstance<C, T>
>(
    val context: GameContext<C>,
    dimensionTypeKey: RegistryKey<DimensionType>
) : InstanceContainer(UUID.randomUUID(), dimensionTypeKey) {

    protected val logger: Logger = LoggerFactory.getLogger("GameInstance $uuid")

    /**
     * False until start(); tick does nothing before then, and isPlayerEssential treats every
     * participant as essential.
     */
    private var initialized = false

    val config = context.config

    open val teamHandler: TeamHandler? = null

    val spectatorHandler = SpectatorHandler()

    val killFeedHandler = KillFeedHandler()

    private val sidebars = mutableSetOf<Sidebar>()

    abstract val stateDriver: ScheduleStateHandler<out T>

    /**
     * Returns the current game tick.
     *
     * Indicates how many times this game instance has been updated.
     *
     * Not to be confused with the instance tick time, or the _actual_ minecraft "tick rate".
     *
     * The tick field itself is meant to help track the timing of events on a per-tick basis.
     */
    var tick = 0
        private set

    internal suspend fun initializeInternal() {
        // Initialize the world
        initializeWorld()

        eventNode().apply {
            // You're setting up the instance, now I'm setting up the dude within the instance
            // Congratulations, this is the fabled "Inception"
            registerChild("game", 1, ::initializeInternalEvents)

            registerChild("spectators", 2, spectatorHandler::initializeEvents)

            teamHandler?.let {
                registerChild("teams", 2, it::initializeEvents)
            }

            registerChild("instance", 3, ::initializeEvents)
        }

        killFeedHandler.show(this)

        initializeSchedule()

        onInitialized()
    }

    open fun configureContainer() {
        setChunkSupplier(::LightingChunk)
        // A time rate of zero keeps the world time fixed.
        timeRate = 0 // Ensure time is stopped
    }

    abstract suspend fun initializeWorld()

    private fun initializeInternalEvents(events: EventNode<InstanceEvent>) {
        events.addListener(PlayerSpawnEvent::class) { event -> sidebars.forEach { it.addViewer(event.player) } }
        events.addListener(RemoveEntityFromInstanceEvent::class) { event ->
            (event.entity as? Player)?.let { player -> sidebars.forEach { it.removeViewer(player) } }
        }
    }

    abstract fun initializeEvents(events: EventNode<InstanceEvent>)

    abstract fun initializeSchedule()

    abstract fun getSpawnPos(player: Player): Pos

    /**
     * # !!ON THREAD!!
     *
     * Rejoin a player. This should apply purely to some users with circumstances that warrant
     * it, such as tournaments.
     */
    abstract suspend fun rejoin(player: Player)

    /**
     * Called when the instance is initialized.
     *
     * At this point, players haven't been teleported in yet.
     */
    open fun onInitialized() {}

    open fun onTeleportIn(player: Player) {}

    /**
     * Called as soon as the verification fails.
     *
     * Must NOT manually remove the player. This happens after this call returns.
     */
    open fun onRemovedEarly(player: Player, reason: GameRemovalReason) {}

    /**
     * Called as soon as the verification fails.
     *
     * Must NOT manually remove the player. This happens after this call returns.
     */
    open suspend fun onUnregister(player: Player, reason: GameRemovalReason) {}

    /**
     * Called when the game is removed.
     */
    abstract suspend fun removeInstance(reason: GameRemovalReason)

    suspend fun start() {
        initialized = true
    }

    /**
     * Registers this game with the server and starts it: the world is set up, the participants teleported in, and ticking begins.
     */
    suspend fun startGame() {
        // Order matters: start() runs last, so ticking begins only after players are teleported
        // in; otherwise the empty-player check would end a non-tournament game as INACTIVE.
        MinecraftServer.getInstanceManager().registerInstance(this)
        configureContainer()
        initializeInternal()
        teleportPlayersIn()
        start()
    }

    suspend fun teleportPlayersIn() {
        context.collectOnlineParticipants().forEach { player ->
            player.setInstance(this, getSpawnPos(player)).join()

            onTeleportIn(player)
        }
    }

    override fun tick(time: Long) {
        if (!initialized) {
            return
        }

        // Checked before super.tick, so a game that must end does no further world or state
        // ticking.
        val verifyReason = verifyInstance()
        if (verifyReason != null) {
            // Every player gets onRemovedEarly before any player gets onUnregister.
            players.forEach { onRemovedEarly(it, verifyReason) }

            // Wait for everything to finish, immediately, before continuing
            runBlocking {
                players.forEach {
                    onUnregister(it, verifyReason)
                }

                removeInstance(verifyReason)
            }
            return
        }

        // Outside the try, so only errors from the state driver, kill feed or update remove the
        // game with EXCEPTION.
        super.tick(time)
        try {
            stateDriver.tick()

            killFeedHandler.tick()

            update(time)
            // Incremented only when the whole update succeeded.
            tick++
        } catch (throwable: Throwable) {
            logger.error("Game tick error!", throwable)
            runBlocking {
                removeInstance(GameRemovalReason.EXCEPTION)
            }
        }
    }

    open fun update(time: Long) {}

    private fun verifyInstance(): GameRemovalReason? {
        // Checks run in order and the first matching reason wins, so a finished schedule reports
        // ENDED_NATURALLY even when empty.
        if (stateDriver.isEmpty()) {
            // All states have completed
            return GameRemovalReason.ENDED_NATURALLY
        }

        // Tournament games stay alive with no players, so participants can rejoin.
        if (players.isEmpty() && context.creationReason != GameCreationReason.TOURNAMENT) {
            // Dead game instance that no one is in
            // Ignore for tournament games
            return GameRemovalReason.INACTIVE
        }

        if (context.creationReason == GameCreationReason.QUEUE && isInactive()) {
            // Only queue games should be removed as an inactivity check
            return GameRemovalReason.INACTIVE
        }

        if (isInvalid()) {
            return GameRemovalReason.INVALID
        }

        return null
    }

    fun showSidebar(sidebar: Sidebar) {
        sidebars.add(sidebar)
        players.forEach { sidebar.addViewer(it) }
    }

    fun hideSidebar(sidebar: Sidebar) {
        sidebars.remove(sidebar)
        players.forEach { sidebar.removeViewer(it) }
    }

    open fun isInvalid(): Boolean {
        return false
    }

    /**
     * Check if the game is experiencing inactivity.
     *
     * The conditions for this method to return true may vary. It is prime-example to use with
     * team games. By default, a game without a team handler is never inactive, and a game with
     * teams is inactive once fewer than two teams have a player in the instance.
     */
    open fun isInactive(): Boolean {
        // Example: team A has one player present and team B none, so valid stays 1 and the game is
        // inactive; the loop stops early once two teams count.
        val teamHandler = teamHandler ?: return false

        val teams = teamHandler.config.teamPlayers

        var valid = 0
        // Ensure there are at least two teams with valid players
        teams.values.forEach { teamMembers ->
            // For a team to be valid, at least one player must be in the instance
            val teamValid = teamMembers.any { getPlayerByUuid(it) != null }
            if (teamValid) {
                valid++
                if (valid >= 2) {
                    return false
                }
            }
        }

        return true
    }

    open fun isGameRunning() = stateDriver.currentState != null

    /**
     * Check if a player is essential to the game
     *
     * Essential players should **not** be able to leave or be invisible
     *
     * The conditions set for essentiality of a player are up to the game
     * to determine. By default, a player is **not** essential if the game has
     * ended, or if the player is not a participant.
     */
    open fun isPlayerEssential(player: UUID): Boolean {
        // Before start every participant is essential; afterwards only while a state is running.
        return (!initialized || isGameRunning()) && player in context.participants
    }

    open fun mustBeVisible(player: Player) = isPlayerEssential(player.uuid)

    open fun isInvisible(player: Player) = spectatorHandler.isSpectating(player)

    fun isParticipant(player: Player) = player.uuid in context.participants

    /**
     * Requires both presence in this instance and participation, so non-participants present here
     * do not count.
     */
    operator fun contains(player: Player) = player in players && context.participants.contains(player.uuid)

}
