/*
 * Checks that task trees number their single tasks and are judged against a map of progress keyed
 * by those numbers, and that achievement tiers continue the numbering. It also checks that a quest
 * pool's pick depends only on the player and the window key. The pool gets six generators and a
 * reset policy fixed to one window.
 */
package com.ralritro.engine.progression

import com.ralritro.engine.progression.achievement.Achievement
import com.ralritro.engine.progression.achievement.AchievementTier
import com.ralritro.engine.progression.quest.Quest
import com.ralritro.engine.progression.quest.QuestGenerator
import com.ralritro.engine.progression.quest.QuestPool
import com.ralritro.engine.progression.quest.QuestResetPolicy
import java.time.Instant
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ProgressionTest {
    /**
     * Three stat keys, used as the progress each task counts.
     */
    enum class Stat : ProgressKey { KILLS, WINS, GAMES }

    @Test
    fun `task trees are indexed and satisfied`() {
        // kills >= 3 AND (wins >= 1 OR games >= 5)
        val quest = Quest("q", "Quest", "", TaskNode.AllOf(listOf(
            TaskNode.Single(Stat.KILLS, 3),
            TaskNode.AnyOf(listOf(TaskNode.Single(Stat.WINS, 1), TaskNode.Single(Stat.GAMES, 5))),
        )))
        // Single tasks are numbered depth first, left to right, through the nested groups: kills
        // 0, wins 1, games 2.
        assertEquals(listOf(0, 1, 2), quest.tasks.singleNodes().map { it.index })
        assertEquals(listOf(Stat.KILLS, Stat.WINS, Stat.GAMES), quest.tasks.singleNodes().map { it.key })
        // Progress maps each index to a count. Kills at 3 on their own leave the any-of group
        // unmet.
        assertFalse(quest.tasks.isSatisfied(mapOf(0 to 3L)))
        // Kills 3 and games 5 meet both branches, since either wins or games is enough for the
        // any-of.
        assertTrue(quest.tasks.isSatisfied(mapOf(0 to 3L, 2 to 5L)))
        // Without the kills entry the all-of fails even with the other two met, so a missing index
        // counts as unmet.
        assertFalse(quest.tasks.isSatisfied(mapOf(1 to 1L, 2 to 5L)))

        val achievement = Achievement("a", "Achiever", "", listOf(
            AchievementTier("I", TaskNode.Single(Stat.KILLS, 1)),
            AchievementTier("II", TaskNode.AllOf(listOf(TaskNode.Single(Stat.KILLS, 10), TaskNode.Single(Stat.WINS, 2)))),
        ))
        // The second tier's tasks are numbered 1 and 2, carrying on from the first tier's single
        // task at 0.
        assertEquals(listOf(1, 2), achievement.tierAt(1)!!.tasks.singleNodes().map { it.index })
        // Tiers are counted from 0, and asking past the last one gives null instead of throwing.
        assertNull(achievement.tierAt(2))
    }

    @Test
    fun `a quest pool picks the same quests for a player and window`() {
        val generators = List(6) { number ->
            object : QuestGenerator {
                // The seed sets the games goal to seed mod 10 plus 1, so between 1 and 10;
                // comparing tasks below shows whether the same seed was used.
                override fun generate(seed: Long) = Quest("quest$number", "", "", TaskNode.Single(Stat.GAMES, seed.mod(10L) + 1))
            }
        }
        val policy = object : QuestResetPolicy {
            override fun windowKey() = "2026-12-10"
            override fun nextResetAt(): Instant = Instant.parse("2026-12-11T00:00:00Z")
        }
        // Three quests are picked out of six generators for each player and window.
        val pool = QuestPool("daily", generators, policy, 3)
        val player = UUID(1, 2)
        val picked = pool.resolveFor(player, policy.windowKey())
        assertEquals(3, picked.size)
        // No quest appears twice within one pick.
        assertEquals(3, picked.map { it.id }.toSet().size)
        // Resolving again gives the same ids and the same goals, so the seeds repeat too.
        assertEquals(picked.map { it.id to it.tasks }, pool.resolveFor(player, policy.windowKey()).map { it.id to it.tasks })
        // both the window and the player change the pick
        assertTrue((1..20).map { pool.resolveFor(player, "day $it").map(Quest::id) }.toSet().size > 1)
        // Twenty different players on one window must not all get the same quests.
        assertTrue((1..20L).map { pool.resolveFor(UUID(it, 0), "day").map(Quest::id) }.toSet().size > 1)
    }
}
