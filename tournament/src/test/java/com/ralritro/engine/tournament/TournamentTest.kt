/*
 * Checks that Tournament sums scores and drops eliminated participants from the active list, and
 * that the tracker reports true once all expected ids are recorded.
 */
package com.ralritro.engine.tournament

import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class TournamentTest {
    @Test
    fun `a tournament scores, eliminates and waits for every game`() {
        val (a, b, c) = List(3) { UUID(0, it.toLong()) }
        val tournament = Tournament(participants = listOf(a, b, c))
        tournament.addScore(a, 5)
        tournament.addScore(a, 2)
        tournament.eliminate(b)
        tournament.addScore(b, 3) // stays eliminated
        // 5 plus 2 gives 7, held as a Long.
        assertEquals(7L, tournament.scores[a])
        assertEquals(listOf(a, c), tournament.activeParticipants)

        val (first, second) = List(2) { UUID(1, it.toLong()) }
        val tracker = TournamentParticipantTracker(setOf(first, second))
        assertFalse(tracker.record(first))
        assertFalse(tracker.record(UUID(2, 2)))
        // The stray UUID(2, 2) is not counted, true appears only with the second expected id, and
        // a repeat afterwards stays false.
        assertTrue(tracker.record(second))
        assertFalse(tracker.record(second))
    }
}
