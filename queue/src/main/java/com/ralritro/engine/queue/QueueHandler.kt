package com.ralritro.engine.queue

import com.ralritro.engine.api.util.PlayerRequirements
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minestom.server.MinecraftServer
import net.minestom.server.entity.Player
import net.minestom.server.timer.TaskSchedule
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps players waiting either for one specific config or for quick play over a set of configs,
 * and on each tick moves groups that meet a config's minimum into scheduled matches that dispatch
 * after matchDelayTicks. The three party lambdas default to treating every player as solo and as
 * their own leader.
 */
abstract class QueueHandler<T : QueueConfig>(
    val registry: Set<T>,
    val matchDelayTicks: Int = 140,
    val partyResolver: (Player) -> List<Player>? = { null },
    val partyGroupId: (Player) -> UUID? = { null },
    val partyLeaderCheck: (Player) -> Boolean = { true },
) {

    protected val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    // onMatchDispatch runs here rather than on the scheduler thread, with at most 32 dispatches
    // running at once.
    private val dispatchScope = CoroutineScope(Dispatchers.IO.limitedParallelism(32, "Queue dispatch"))

    // Per-config lists of players waiting for that config only; queue() creates a list the first
    // time a config is used. Iteration works on a snapshot, so entries can be removed while a list
    // is being walked.
    private val queuesByConfig = ConcurrentHashMap<T, CopyOnWriteArrayList<QueuedPlayer>>()
    // Holds only entries whose intent is QuickPlay; each entry names the configs that player
    // accepts.
    private val quickPlayQueue = CopyOnWriteArrayList<QueuedPlayer>()

    // Quick Play rotation
    private val availableQuickPlayConfigs = registry.toMutableSet()
    // random() throws on an empty set, so the registry must hold at least one config when the
    // handler is constructed.
    private var quickPlayConfig: T = availableQuickPlayConfigs.random()
    private var lastQuickPlayShuffleTick = 0L

    // Only players still waiting in a list. Once a player is moved into a ScheduledMatch they are
    // removed here and tracked in that match's playerMap instead.
    private val playerToQueue = ConcurrentHashMap<Player, QueuedPlayer>()
    private val scheduledMatches: MutableSet<ScheduledMatch<T>> = ConcurrentHashMap.newKeySet()

    // Counts tick() calls since initialize(); queuedAtTick, readyAtTick and wait times are all
    // measured against it.
    var currentTick = 0L
        private set

    fun initialize() {
        // Runs tick() now and then once every server tick.
        MinecraftServer.getSchedulerManager().scheduleTask(::tick, TaskSchedule.immediate(), TaskSchedule.nextTick())
    }

    // Order matters: scheduled matches are first pruned and topped up from the queues, then
    // offline players leave the queues, ready matches dispatch, and only then are new matches
    // formed from whoever is left. The player callbacks run last, so they see the final state.
    fun tick() {
        currentTick++

        // pick a new quick play config every 60 ticks
        if (currentTick - lastQuickPlayShuffleTick >= 60) {
            lastQuickPlayShuffleTick = currentTick
            // The ifEmpty fallback covers a one-config registry: the pool empties after every pick
            // and the refill removes that same config again.
            quickPlayConfig = selectQuickPlayConfig(availableQuickPlayConfigs.ifEmpty { registry })
            availableQuickPlayConfigs.remove(quickPlayConfig)
            // With the default selector, consecutive picks differ once the registry holds two or
            // more configs. For {A,B,C}: pick A leaves {B,C}; pick B leaves {C}, which refills to
            // {A,C}.
            if (availableQuickPlayConfigs.size <= 1) { // refill
                availableQuickPlayConfigs.addAll(registry)
                availableQuickPlayConfigs.remove(quickPlayConfig)
            }
        }

        validateScheduledMatches()
        cleanQueues()
        dispatchReadyMatches()

        for (config in registry) {
            processQueue(config)
        }

        processQuickPlay()

        // Players still waiting get a null countdown and no match; scheduled players get their
        // remaining ticks below.
        for ((player, queuedPlayer) in playerToQueue) {
            onPlayerQueueTick(player, queuedPlayer, null, null)
        }

        for (scheduledMatch in scheduledMatches) {
            // A match formed this tick at 500 with a delay of 140 reports 140; the value is
            // clamped so it is never negative.
            val ticksUntilDispatch = (scheduledMatch.readyAtTick - currentTick).coerceAtLeast(0)
            for ((player, queuedPlayer) in scheduledMatch.playerMap) {
                onPlayerQueueTick(player, queuedPlayer, ticksUntilDispatch, scheduledMatch)
            }
        }
    }

    // Receives the remaining rotation pool, or the whole registry when the pool is empty; an
    // override should return a member of that set to keep the rotation rules above.
    open fun selectQuickPlayConfig(availableConfigs: Set<T>): T {
        return availableConfigs.random()
    }

    // Launched on dispatchScope without waiting, so it runs concurrently with later ticks. The
    // players have already received onPlayerDequeued and onPlayerMatchUnschedule with success set
    // to true.
    abstract suspend fun onMatchDispatch(config: T, queuedPlayers: Collection<QueuedPlayer>)

    // Called when new players join a scheduled match, before readyAtTick is pushed back, so the
    // match still holds its old ready tick during this call.
    abstract fun onScheduledMatchTimerReset(match: ScheduledMatch<T>)

    open fun onPlayerQueued(player: Player, intent: QueueIntent) {
    }

    open fun onPlayerDequeued(player: Player, intent: QueueIntent) {
    }

    open fun onPartyQueued(leader: Player, members: List<Player>, intent: QueueIntent) {
    }

    open fun onPartyDequeued(leader: Player, members: List<Player>, intent: QueueIntent) {
    }

    open fun onPlayerQueueTick(
        player: Player,
        queuedPlayer: QueuedPlayer,
        ticksUntilDispatch: Long?,
        match: ScheduledMatch<T>?
    ) {
    }

    open fun onPlayerMatchSchedule(player: Player, queuedPlayer: QueuedPlayer, config: T) {
    }

    open fun onPlayerMatchUnschedule(
        player: Player,
        queuedPlayer: QueuedPlayer,
        config: T,
        success: Boolean
    ) {
    }

    // Every queue, scheduled match and dispatch check goes through this, so an override changes
    // who gets dropped everywhere.
    open fun isValidPlayer(player: Player): Boolean = player.isOnline

    // A player already waiting or already placed in a scheduled match cannot join again without
    // force.
    fun isValidPlayerToJoin(player: Player): Boolean {
        return isValidPlayer(player) && !playerToQueue.containsKey(player) && !isScheduled(player)
    }

    fun isScheduled(player: Player): Boolean {
        return scheduledMatches.any { player in it.players }
    }

    // Fails without side effects when the player cannot join or their party is too large for the
    // config. force skips the join checks but not the party size check.
    fun queue(player: Player, config: T, force: Boolean = false): Boolean {
        if (!force && !isValidPlayerToJoin(player)) return false

        // A null party counts as size 1, so solo players never hit canAccommodateGroup here.
        val party = partyResolver(player)
        val partySize = party?.size ?: 1
        if (partySize > 1 && !config.canAccommodateGroup(partySize)) return false

        val intent = QueueIntent.SpecificQueue(config)
        return queueWithIntent(player, intent, force) { member, queuedPlayer ->
            queuesByConfig.computeIfAbsent(config) { CopyOnWriteArrayList() }.add(queuedPlayer)
            logQueue(queuedPlayer, member, intent)
        }
    }

    // Unlike queue(), party size is not checked up front; it is checked against each config when a
    // match is being filled.
    fun quickPlay(player: Player, configs: Set<T>, force: Boolean = false): Boolean {
        if (!force && !isValidPlayerToJoin(player)) return false

        val intent = QueueIntent.QuickPlay(configs)
        return queueWithIntent(player, intent, force) { member, queuedPlayer ->
            quickPlayQueue.add(queuedPlayer)
            logQueue(queuedPlayer, member, intent)
        }
    }

    private fun queueWithIntent(
        player: Player,
        intent: QueueIntent,
        force: Boolean,
        addToQueue: (Player, QueuedPlayer) -> Unit
    ): Boolean {
        // The party is resolved again here, independently of the caller's own lookup.
        val party = partyResolver(player)

        if (party != null) {
            // is party leader
            if (!force && !partyLeaderCheck(player)) return false
            // The list's first entry is not rechecked; the requesting player was already checked
            // by the caller unless force was set.
            if (!force) {
                val anyPartyMemberInvalid = party.drop(1).any { !isValidPlayerToJoin(it) }
                if (anyPartyMemberInvalid) return false
            }

            // Every member shares this id and the same queuedAtTick. A null id leaves the members
            // ungrouped, so each one is matched on its own.
            val partyId = partyGroupId(player)
            for (member in party) {
                val queuedPlayer = QueuedPlayer(member, currentTick, intent, partyId)
                playerToQueue[member] = queuedPlayer
                addToQueue(member, queuedPlayer)
                onPlayerQueued(member, intent)
            }
            // Fires once, after every member has received onPlayerQueued.
            onPartyQueued(player, party, intent)
            return true
        }

        val queuedPlayer = QueuedPlayer(player, currentTick, intent)
        playerToQueue[player] = queuedPlayer
        addToQueue(player, queuedPlayer)
        onPlayerQueued(player, intent)
        return true
    }

    private fun logQueue(queuedPlayer: QueuedPlayer, member: Player, intent: QueueIntent) {
        if (queuedPlayer.groupId != null) {
            logger.info("Queued ${member.username} with their party ($intent)")
        } else {
            logger.info("Queued ${member.username} to $intent")
        }
    }

    // Returns false if the player is not waiting, including when they are already in a scheduled
    // match.
    fun dequeue(player: Player): Boolean {
        val queuedPlayer = playerToQueue.remove(player) ?: return false

        if (queuedPlayer.groupId != null) {
            // A grouped member who is not the leader cannot leave alone; their entry is put back
            // and nothing else changes.
            if (!partyLeaderCheck(player)) {
                playerToQueue[player] = queuedPlayer
                return false
            } else {
                // The leader's own entry was removed above and is not in this snapshot, so the
                // leader is handled after the loop, after all members.
                val groupedPlayers = playerToQueue.filterValues { it.groupId == queuedPlayer.groupId }.keys.toList()
                for (partyMember in groupedPlayers) {
                    // Skips any member whose entry has already disappeared between the snapshot
                    // and this removal.
                    val partyQueuedPlayer = playerToQueue.remove(partyMember) ?: continue
                    removeFromQueues(partyMember, partyQueuedPlayer)
                    onPlayerDequeued(partyMember, partyQueuedPlayer.intent)
                }
            }
        }

        removeFromQueues(player, queuedPlayer)
        onPlayerDequeued(player, queuedPlayer.intent)
        return true
    }

    // Removes the entry only from the list matching its intent. Callers must remove the
    // playerToQueue entry themselves.
    private fun removeFromQueues(player: Player, queuedPlayer: QueuedPlayer) {
        logger.info("Removed ${player.username} from queue")
        when (val intent = queuedPlayer.intent) {
            is QueueIntent.SpecificQueue<*> -> {
                // The cast holds because every SpecificQueue is created in queue() with a config
                // of type T.
                @Suppress("UNCHECKED_CAST")
                val config = intent.config as T
                queuesByConfig[config]?.remove(queuedPlayer)
            }

            is QueueIntent.QuickPlay<*> -> {
                quickPlayQueue.remove(queuedPlayer)
            }
        }
    }

    fun getQueuedPlayer(player: Player): QueuedPlayer? = playerToQueue[player]

    // Zero-based index in the player's own list, or null when the player is not waiting.
    fun getQueuePosition(player: Player): Int? {
        val queuedPlayer = getQueuedPlayer(player) ?: return null
        return when (val intent = queuedPlayer.intent) {
            is QueueIntent.SpecificQueue<*> -> {
                @Suppress("UNCHECKED_CAST")
                val config = intent.config as T
                queuesByConfig[config]?.indexOf(queuedPlayer)
            }

            is QueueIntent.QuickPlay<*> -> {
                quickPlayQueue.indexOf(queuedPlayer)
            }
        }
    }

    // An entry queued at tick 100 reads 60 at tick 160. A player returned to the queue by
    // returnOriginalIntents starts counting again from zero.
    fun getWaitTicks(player: Player): Long? {
        return playerToQueue[player]?.let { currentTick - it.queuedAtTick }
    }

    fun isQueued(player: Player): Boolean = playerToQueue.containsKey(player)

    // Each list is cleaned separately; a party with any offline member is removed whole.
    private fun cleanQueues() {
        for (queue in queuesByConfig.values) {
            removeInvalidFromQueue(queue)
        }
        removeInvalidFromQueue(quickPlayQueue)
    }

    private fun validateScheduledMatches() {
        val validatedMatches = mutableSetOf<ScheduledMatch<T>>()

        for (scheduledMatch in scheduledMatches) {
            val invalidPlayers = scheduledMatch.players.filter { !isValidPlayer(it) }
            for (player in invalidPlayers) {
                // Dropped players get onPlayerDequeued, but not onPlayerMatchUnschedule.
                scheduledMatch.playerMap[player]?.let { onPlayerDequeued(player, it.intent) }
            }
            invalidPlayers.forEach { scheduledMatch.playerMap.remove(it) }

            val config = scheduledMatch.config
            val maxPlayers = config.requirements.max

            // A null max means there is no limit. With max 8 and 5 remaining players, 3 slots are
            // open.
            val slotsAvailable = (maxPlayers?.minus(scheduledMatch.players.size) ?: Int.MAX_VALUE)

            if (slotsAvailable > 0) {
                // Find available players from mixed queues
                val availablePlayers = mutableListOf<QueuedPlayer>()

                // Candidates come in queue order, dedicated players first, then quick play players
                // who accept this config.
                val configQueue = queuesByConfig[config] ?: mutableListOf()
                // quick play players only where they chose this config, and parties whole
                val quickPlayCandidates = quickPlayQueue.filter { (it.intent as? QueueIntent.QuickPlay<*>)?.configs?.contains(config) == true }
                // Grouping by groupId, or by uuid for solo players, keeps parties together;
                // groupBy keeps the order in which each group first appears.
                for ((_, groupPlayers) in (configQueue + quickPlayCandidates).groupBy { it.groupId ?: it.player.uuid }) {
                    if (availablePlayers.size >= slotsAvailable) break
                    if (groupPlayers.size > 1 && !config.canAccommodateGroup(groupPlayers.size)) continue
                    // A group that would overflow is skipped, not the end of the search. With 3
                    // slots and 2 already taken, a party of 2 is passed over but a later solo
                    // player still fits.
                    if (availablePlayers.size + groupPlayers.size > slotsAvailable) continue
                    // A group with any invalid member is left out whole.
                    if (groupPlayers.all { isValidPlayer(it.player) }) availablePlayers.addAll(groupPlayers)
                }

                for (availablePlayer in availablePlayers) {
                    scheduledMatch.playerMap[availablePlayer.player] = availablePlayer
                    playerToQueue.remove(availablePlayer.player)
                    removeFromQueues(availablePlayer.player, availablePlayer)
                }

                // The countdown restarts only when someone actually joined, giving the newcomers
                // the full delay.
                if (availablePlayers.isNotEmpty()) {
                    onScheduledMatchTimerReset(scheduledMatch)
                    scheduledMatch.readyAtTick = currentTick + matchDelayTicks
                }
            }

            // Checked even when no slots were open. If drops leave the match below its minimum,
            // everyone returns to their original queue and the match is removed after the loop.
            if (scheduledMatch.players.size < config.requirements.min) {
                logger.info("Invalid queue: ${scheduledMatch.config}, ${scheduledMatch.players}. Returning original intents")
                returnOriginalIntents(scheduledMatch)
                validatedMatches.add(scheduledMatch)
            }
        }
        scheduledMatches.removeAll(validatedMatches)
    }

    private fun dispatchReadyMatches() {
        val matchesToRemove = mutableSetOf<ScheduledMatch<T>>()

        for (scheduledMatch in scheduledMatches) {
            if (currentTick >= scheduledMatch.readyAtTick) {
                // Offline players are left out of the dispatch without any callback.
                val validPlayers = scheduledMatch.playerMap.filterKeys { isValidPlayer(it) }

                // Only players still valid count toward the minimum. If too few remain, the rest
                // are sent back to their queues instead of being dispatched.
                if (validPlayers.size >= scheduledMatch.config.requirements.min) {
                    logger.info("Dispatched queue: ${scheduledMatch.config}, ${scheduledMatch.players}")
                    for ((player, queuedPlayer) in validPlayers) {
                        onPlayerDequeued(player, queuedPlayer.intent)
                        playerToQueue.remove(player)
                    }
                    for ((player, queuedPlayer) in validPlayers) {
                        onPlayerMatchUnschedule(player, queuedPlayer, scheduledMatch.config, true)
                    }
                    // validPlayers is a map built for this dispatch, so later changes to playerMap
                    // do not reach the coroutine.
                    dispatchScope.launch { onMatchDispatch(scheduledMatch.config, validPlayers.values) }
                } else {
                    logger.info("Queue invalidated, returning original intents: ${scheduledMatch.config}, ${scheduledMatch.players}")
                    returnOriginalIntents(scheduledMatch)
                }

                matchesToRemove.add(scheduledMatch)
            }
        }

        scheduledMatches.removeAll(matchesToRemove)
    }

    // Each player gets onPlayerDequeued, may be queued again, and then gets
    // onPlayerMatchUnschedule with success set to false.
    private fun returnOriginalIntents(scheduledMatch: ScheduledMatch<T>) {
        for ((player, queuedPlayer) in scheduledMatch.playerMap) {
            val intent = queuedPlayer.intent
            onPlayerDequeued(player, intent)
            // Because force skips the leader check, whichever member comes first queues the whole
            // party resolved for them again. The party size check still applies, so a party that
            // no longer fits is not requeued.
            if (isValidPlayer(player) && !isQueued(player)) { // a party is queued again once, with its first member
                when (intent) {
                    is QueueIntent.SpecificQueue<*> -> {
                        @Suppress("UNCHECKED_CAST")
                        val config = intent.config as T
                        queue(player, config, true)
                    }

                    is QueueIntent.QuickPlay<*> -> {
                        @Suppress("UNCHECKED_CAST")
                        val configs = intent.configs.map { it as T }.toSet()
                        quickPlay(player, configs, true)
                    }
                }
            }
            onPlayerMatchUnschedule(player, queuedPlayer, scheduledMatch.config, false)
        }
    }

    // Tries to fill only the config currently in rotation. Dedicated queues were already processed
    // this tick, so their leftover players are used to top up.
    private fun processQuickPlay() {
        if (quickPlayQueue.isEmpty()) return

        val config = quickPlayConfig
        val maxPlayers = config.requirements.max

        // find players in quick play queue that can fill this specific config
        val eligible = quickPlayQueue.filter {
            val intent = it.intent as? QueueIntent.QuickPlay<*> ?: return@filter false
            @Suppress("UNCHECKED_CAST")
            val configs = intent.configs as Set<T>
            config in configs
        }

        val dedicatedPlayers = queuesByConfig[config] ?: mutableListOf()
        // When a player appears in both lists, distinctBy keeps their quick play entry.
        val combinedPool = (eligible + dedicatedPlayers).distinctBy { it.player }

        val batch = mutableListOf<QueuedPlayer>()
        val groups = combinedPool.groupBy { it.groupId ?: it.player.uuid }

        for ((_, groupPlayers) in groups) {
            if (groupPlayers.size > 1 && !config.canAccommodateGroup(groupPlayers.size)) continue
            // A group that would overflow is skipped, so later smaller groups can still fill the
            // match. With max 4 and 3 already in the batch, a party of 2 is skipped and a
            // following solo player completes it.
            if (maxPlayers != null && batch.size + groupPlayers.size > maxPlayers) continue

            batch.addAll(groupPlayers)
            // With no max, every group that fits is added.
            if (maxPlayers != null && batch.size >= maxPlayers) break
        }

        // Below the minimum nothing changes, and the players keep waiting for a later tick.
        if (batch.size >= config.requirements.min) {
            scheduleMatch(config, batch.associateBy { it.player })
            for (queuedPlayer in batch) {
                playerToQueue.remove(queuedPlayer.player)
                // The batch mixes both lists, so each entry is removed from the list matching its
                // own intent.
                removeFromQueues(queuedPlayer.player, queuedPlayer)
            }
        }
    }

    // Same batching rules as quick play, but using only the dedicated list, so entries can be
    // removed from it directly.
    private fun processQueue(config: T) {
        val queue = queuesByConfig[config] ?: return
        if (queue.isEmpty()) return

        val maxPlayers = config.requirements.max
        val batch = mutableListOf<QueuedPlayer>()

        val groups = queue.groupBy { it.groupId ?: it.player.uuid }

        for ((_, groupPlayers) in groups) {
            if (groupPlayers.size > 1 && !config.canAccommodateGroup(groupPlayers.size)) continue
            if (maxPlayers != null && batch.size + groupPlayers.size > maxPlayers) continue

            batch.addAll(groupPlayers)
            if (maxPlayers != null && batch.size >= maxPlayers) break
        }

        if (batch.size >= config.requirements.min) {
            scheduleMatch(config, batch.associateBy { it.player })
            for (queuedPlayer in batch) {
                playerToQueue.remove(queuedPlayer.player)
                queue.remove(queuedPlayer)
            }
        }
    }

    // A new match becomes ready matchDelayTicks after now, for example at tick 640 when scheduled
    // at 500 with the default delay of 140.
    private fun scheduleMatch(config: T, scheduledPlayers: Map<Player, QueuedPlayer>) {
        logger.info("Scheduled match: $config, ${scheduledPlayers.keys}")
        val scheduledMatch = ScheduledMatch(
            config = config,
            playerMap = scheduledPlayers.toMutableMap(),
            readyAtTick = currentTick + matchDelayTicks
        )
        scheduledMatches.add(scheduledMatch)
        for ((player, queuedPlayer) in scheduledPlayers) {
            onPlayerMatchSchedule(player, queuedPlayer, config)
        }
    }

    // Works in two passes: the first finds offline players and records their party ids, and the
    // second marks every entry sharing one of those ids.
    private fun removeInvalidFromQueue(queue: MutableCollection<QueuedPlayer>) {
        val invalids = mutableSetOf<QueuedPlayer>()
        val partyGroups = mutableSetOf<UUID>()
        for (queuedPlayer in queue) {
            if (!isValidPlayer(queuedPlayer.player)) {
                if (queuedPlayer.groupId != null) partyGroups.add(queuedPlayer.groupId)
                invalids.add(queuedPlayer)
            }
        }
        if (partyGroups.isNotEmpty()) {
            for (queuedPlayer in queue) {
                if (queuedPlayer.groupId in partyGroups) {
                    invalids.add(queuedPlayer)
                }
            }
        }
        for (invalid in invalids) {
            playerToQueue.remove(invalid.player)
            onPlayerDequeued(invalid.player, invalid.intent)
        }
        // Removal happens after the callbacks, so the list is not changed while it is being
        // walked.
        queue.removeAll(invalids)
    }
}
