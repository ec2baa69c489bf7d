/*
 * Tests how team models split players into teams while keeping parties together and capping team
 * sizes. It tests how configs and models round-trip through their codecs and which inputs make
 * decoding fail. It tests how a TeamHandler on a live test world applies ally and enemy rules to
 * melee hits, projectile hits and teammate glowing.
 */
package com.ralritro.engine.team

import com.ralritro.engine.api.TestServer
import com.ralritro.engine.api.packets
import com.ralritro.engine.team.model.DistributedTeamModel
import com.ralritro.engine.team.model.DuelTeamModel
import com.ralritro.engine.team.model.DynamicTeamModel
import com.ralritro.engine.team.model.TeamModel
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import net.kyori.adventure.text.format.NamedTextColor
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.EntityProjectile
import net.minestom.server.entity.EntityType
import net.minestom.server.entity.Player
import net.minestom.server.entity.damage.Damage
import net.minestom.server.event.EventDispatcher
import net.minestom.server.event.entity.projectile.ProjectileCollideWithEntityEvent
import net.minestom.server.network.packet.server.play.EntityMetaDataPacket
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

// by name: a team model is built before any codec is touched, as on a server's first use
@TestMethodOrder(MethodOrderer.MethodName::class)
class TeamTest {
    /**
     * Six UUIDs whose low bits run 0 to 5, so the party lambda below can pick players out by those
     * bits.
     */
    private val uuids = List(6) { UUID(0, it.toLong()) }

    @Test
    fun `participants are split into teams that keep parties together`() {
        val duel = DuelTeamModel()
        assertEquals(Teams.BRAVO, duel.getOther(Teams.ALPHA))
        assertEquals("alpha", Teams.ALPHA.id)
        assertEquals(NamedTextColor.RED.value(), Teams.ALPHA.color)

        // Five solo players over two duel teams split 2 and 3.
        val solo = TeamConfig(duel).processOnInitialize(uuids.take(5))
        assertEquals(listOf(2, 3), solo.teamPlayers.values.map { it.size }.sorted())
        assertEquals(setOf(Teams.ALPHA, Teams.BRAVO), solo.teams)
        // A config that already holds players returns itself instead of dealing out the six new
        // UUIDs.
        assertSame(solo, solo.processOnInitialize(uuids))

        // players 0-2 and 3-4 are parties
        val parties = TeamConfig(duel).processOnInitialize(uuids) { if (it.leastSignificantBits < 3) uuids[0] else if (it.leastSignificantBits < 5) uuids[3] else it }
        // The lambda maps each player to a party key: uuids[0] for bits 0 to 2, uuids[3] for 3 and
        // 4, and the player itself for 5. Players that share a key land on one team.
        assertEquals(parties.playerTeams[uuids[0]], parties.playerTeams[uuids[2]])
        assertEquals(parties.playerTeams[uuids[3]], parties.playerTeams[uuids[4]])

        // Five players at two per team need three teams, so charlie joins alpha and bravo.
        val distributed = TeamConfig(DistributedTeamModel(playersPerTeam = 2)).processOnInitialize(uuids.take(5))
        assertEquals(setOf(Teams.ALPHA, Teams.BRAVO, Teams.CHARLIE), distributed.model.teams)
        assertTrue(distributed.teamPlayers.values.all { it.size <= 2 })
        // A dynamic model uses exactly the teams it was given.
        assertEquals(setOf(Teams.DELTA, Teams.ECHO), DynamicTeamModel(Teams.DELTA, Teams.ECHO).processOnInitialize(uuids).teams)
    }

    @Test
    fun `team configs and models encode and decode`() {
        // An explicit duel between charlie and delta with set members and the last flag false, so
        // every field differs from the defaults.
        val duel = TeamConfig(DuelTeamModel(Teams.CHARLIE, Teams.DELTA), mapOf(Teams.CHARLIE to setOf(uuids[0]), Teams.DELTA to setOf(uuids[1])), false)
        val encoded = TeamConfig.CODEC.encode(duel)
        // The model is written as a map holding its type name plus the duel's two team ids, under
        // alpha and bravo.
        assertEquals(mapOf("type" to "duel", "alpha" to "charlie", "bravo" to "delta"), (encoded as Map<*, *>)["model"])
        assertEquals(duel, TeamConfig.CODEC.decode(encoded))

        // A config filled in by processOnInitialize must also survive the round trip, member sets
        // included.
        val distributed = TeamConfig(DistributedTeamModel(2, setOf(Teams.ALPHA, Teams.BRAVO))).processOnInitialize(uuids.take(3))
        assertEquals(distributed, TeamConfig.CODEC.decode(TeamConfig.CODEC.encode(distributed)))
        val dynamic = DynamicTeamModel(Teams.GOLF, Teams.HOTEL)
        assertEquals(dynamic, TeamModel.CODEC.decode(TeamModel.CODEC.encode(dynamic)))

        // missing fields take their defaults; a duel's missing team too
        assertEquals(TeamConfig(DuelTeamModel(), mapOf()), TeamConfig.CODEC.decode(mapOf<String, Any>()))
        // The decoded model equals the one-argument constructor, so decoding and construction fill
        // the second team the same way.
        assertEquals(DuelTeamModel(Teams.ECHO), TeamModel.CODEC.decode(mapOf("type" to "duel", "alpha" to "echo")))
        // Each bad map fails in a different place: an unknown model type, a member that is not a
        // UUID string, a team size of 0, and a flag given as a string rather than a boolean.
        for (bad in listOf(mapOf("model" to mapOf("type" to "trio")), mapOf("team_players" to mapOf("alpha" to listOf("not a uuid"))),
            mapOf("model" to mapOf("type" to "distributed", "players_per_team" to 0)), mapOf("group_parties" to "yes"))) {
            assertFailsWith<IllegalArgumentException> { TeamConfig.CODEC.decode(bad) }
        }
        // A dynamic model with no teams listed cannot be decoded.
        assertFailsWith<IllegalArgumentException> { TeamModel.CODEC.decode(mapOf("type" to "dynamic")) }
    }

    @Test
    fun `team rules for allies, enemies, friendly fire and glowing teammates`() {
        val world = TestServer.createWorld()
        // Three players two blocks apart on x, so sorting by x gives back a, b, c.
        val (a, b, c) = List(3) { TestServer.connect(world, Pos(it * 2.0, 40.0, 0.0)) }
        // a and b are on alpha and c is on bravo.
        val handler = TeamHandler(TeamConfig(DuelTeamModel(), mapOf(Teams.ALPHA to setOf(a.uuid, b.uuid), Teams.BRAVO to setOf(c.uuid))))
        // The damage, projectile and glow checks below go through the events set up here on the
        // world's node.
        handler.initializeEvents(world.eventNode())
        assertEquals(Teams.BRAVO, handler[c.uuid])
        assertEquals(listOf(a, b), handler.getPlayers(Teams.ALPHA, world).sortedBy { it.position.x() })
        assertTrue(handler.areAllied(a.uuid, b.uuid) && handler.areEnemies(a.uuid, c.uuid))
        // An unknown UUID counts as neither an ally nor an enemy.
        assertFalse(handler.areAllied(a.uuid, UUID(9, 9)) || handler.areEnemies(a.uuid, UUID(9, 9)))
        // Asking for a team the duel does not have throws.
        assertFailsWith<IllegalArgumentException> { handler.getPlayers(Teams.GOLF) }

        // damage returns false when the hit is cancelled: a's hit on its ally b is blocked, while
        // its hit on the enemy c lands.
        assertFalse(b.damage(Damage.fromPlayer(a, 2f)))
        assertTrue(c.damage(Damage.fromPlayer(a, 2f)))
        val arrow = EntityProjectile(a, EntityType.ARROW)
        arrow.setInstance(world, Pos(1.0, 41.0, 0.0)).join()
        // The arrow belongs to a, so its hit on b is cancelled and its hit on c is not. The
        // collide event is dispatched by hand rather than through flight.
        for ((target, cancelled) in listOf(b to true, c to false)) {
            val hit = ProjectileCollideWithEntityEvent(arrow, target.position, target)
            EventDispatcher.call(hit)
            assertEquals(cancelled, hit.isCancelled)
        }

        TestServer.tick() // teammates glow for each other only
        // A metadata packet about target whose first entry is a byte with bit 0x40 set counts as
        // the viewer seeing target glow.
        fun glowsFor(viewer: Player, target: Player) = viewer.packets.filterIsInstance<EntityMetaDataPacket>()
            .any { it.entityId() == target.entityId && ((it.entries()[0]?.value() as? Byte)?.toInt() ?: 0) and 0x40 != 0 }
        assertTrue(glowsFor(a, b) && glowsFor(b, a))
        // c, on the other team, sees neither a nor b glow.
        assertFalse(glowsFor(c, a) || glowsFor(c, b))
    }
}
