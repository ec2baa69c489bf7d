package com.ralritro.engine.progression.quest

import java.util.Random
import java.util.UUID

/**
 * A named pool of [QuestGenerator]s with its reset policy and selection count.
 *
 * The selection is fully deterministic given the same playerId and windowKey.
 *
 * @param generators the pool to shuffle and select from.
 * @param resetPolicy the reset policy of this pool.
 * @param selectionCount how many quests to compose per window.
 */
class QuestPool(
    val id: String,
    val generators: List<QuestGenerator>,
    val resetPolicy: QuestResetPolicy,
    val selectionCount: Int,
) {
    /**
     * Returns the active window's quests for [playerId].
     *
     * The seed is derived from both [playerId] and [windowKey], so the result
     * depends on the player as well as the window while staying deterministic.
     */
    fun resolveFor(playerId: UUID, windowKey: String): List<Quest> {
        // Player hash is shifted up and XORed with the window hash, so the same player and window
        // always give the same seed.
        val seed = (playerId.hashCode().toLong() shl 32) xor windowKey.hashCode().toLong()
        // The same seed drives the shuffle and each generate call. take returns the whole pool
        // when selectionCount exceeds its size.
        return generators
            .shuffled(Random(seed))
            .take(selectionCount)
            .map { it.generate(seed) }
    }
}
