/*
 * Tests the per-viewer team packets that ClientTeamHandler sends, where a ClientTeamEvent listener
 * can change what one viewer sees of the owner's team. It also tests score keeping in Scores and
 * TeamRoundScores, including the timed flash after each change and how winners are picked. The
 * packet checks read each connected player's recorded packets after the handler's calls.
 */
package com.ralritro.engine.team

import com.ralritro.engine.api.TestServer
import com.ralritro.engine.api.packets
import com.ralritro.engine.team.client.ClientTeamHandler
import com.ralritro.engine.team.event.ClientTeamEvent
import com.ralritro.engine.team.model.DuelTeamModel
import com.ralritro.engine.team.score.Scores
import com.ralritro.engine.team.score.TeamRoundScores
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.kyori.adventure.text.format.NamedTextColor
import net.minestom.server.MinecraftServer
import net.minestom.server.entity.Player
import net.minestom.server.network.packet.server.play.TeamsPacket
import org.junit.jupiter.api.Test

class ClientTeamScoreTest {
    @Test
    fun `client teams are sent per viewer`() {
        val world = TestServer.createWorld()
        val (owner, friend, stranger) = List(3) { TestServer.connect(world) }
        MinecraftServer.getGlobalEventHandler().addListener(ClientTeamEvent::class.java) {
            // Only the friend's view of the owner turns green, so the stranger's packets show the
            // white that applies when no listener changes it.
            if (it.player == owner && it.viewer == friend) it.meta.teamColor = NamedTextColor.GREEN
        }
        val handler = ClientTeamHandler(owner)
        // Keeps this player's team packets for the team named by the owner's UUID, in arrival
        // order, so last() is the newest action.
        fun Player.actions() = packets.filterIsInstance<TeamsPacket>().filter { it.teamName() == owner.uuid.toString() }.map { it.action() }

        handler.sendTeamCreate(friend)
        handler.sendTeamCreate(stranger)
        val created = friend.actions().filterIsInstance<TeamsPacket.CreateTeamAction>().single()
        assertEquals(NamedTextColor.GREEN, created.teamColor())
        assertEquals(listOf(owner.username), created.entities())
        // The created team hides name tags from this viewer.
        assertEquals(TeamsPacket.NameTagVisibility.NEVER, created.nameTagVisibility())
        assertEquals(NamedTextColor.WHITE, stranger.actions().filterIsInstance<TeamsPacket.CreateTeamAction>().single().teamColor())

        handler.sendTeamUpdate(stranger)
        assertEquals(NamedTextColor.WHITE, (stranger.actions().last() as TeamsPacket.UpdateTeamAction).teamColor())
        handler.sendTeamDestroy(friend)
        assertTrue(friend.actions().last() is TeamsPacket.RemoveTeamAction)
    }

    @Test
    fun `scores count, flash after a change and find winners`() {
        val scores = Scores<String>()
        // With no scores at all, asking for the leader throws instead of returning null.
        assertFailsWith<IllegalStateException> { scores.getHighestScorer() }
        // add returns the new total: 0 plus 2 is 2.
        assertEquals(2, scores.add("red", 2))
        scores.set("blue", 1)
        assertEquals(mapOf("red" to 2, "blue" to 1), scores.values)
        assertEquals("red", scores.getHighestScorer())
        // The leader is a candidate only once its score reaches the target: red's 2 meets 2 but
        // not 3.
        assertEquals("red", scores.getWinnerCandidate(2))
        assertNull(scores.getWinnerCandidate(3))

        // 24 ticks of blinking after a change, 3 ticks each way
        assertEquals(NamedTextColor.WHITE, scores.getFlashState("red"))
        // Three ticks later red is in its off phase, which reads as null.
        repeat(3) { scores.tick() }
        assertNull(scores.getFlashState("red"))
        // Another 21 ticks end the 24-tick window, which clears the change counter and leaves the
        // colour steady at white.
        repeat(21) { scores.tick() }
        assertNull(scores.getChangeTicks("red"))
        assertEquals(NamedTextColor.WHITE, scores.getFlashState("red"))

        val rounds = TeamRoundScores()
        // initialize gives each team of the duel model a score of zero.
        rounds.initialize(TeamConfig(DuelTeamModel()))
        assertEquals(mapOf(Teams.ALPHA to 0, Teams.BRAVO to 0), rounds.values)
        rounds.addRound(1, Teams.BRAVO)
        // A round with no winner is kept in the winners map but adds to no team's count.
        rounds.addRound(2, null)
        assertEquals(1, rounds.get(Teams.BRAVO))
        assertEquals(mapOf(1 to Teams.BRAVO, 2 to null), rounds.getRoundWinners())
        // Bravo has only 1 round, so no team has reached 2 and there is no winner.
        assertNull(rounds.getWinner(2))
    }
}
