/*
 * Starts an in-process Minestom server the first time the object is used and lets tests advance it
 * tick by tick, build small stone worlds and log in fake players whose outgoing packets are
 * recorded. The object's init runs before any of its functions, so every caller gets an
 * initialized server. connect drives a player through configuration and into play, blocking until
 * that finishes. The player's recorded packets are then readable through the Player.packets
 * extension.
 */
package com.ralritro.engine.api

import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import net.minestom.server.MinecraftServer
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Player
import net.minestom.server.event.player.AsyncPlayerConfigurationEvent
import net.minestom.server.instance.Instance
import net.minestom.server.instance.InstanceContainer
import net.minestom.server.instance.block.Block
import net.minestom.server.network.ConnectionState
import net.minestom.server.network.packet.server.SendablePacket
import net.minestom.server.network.packet.server.ServerPacket
import net.minestom.server.network.packet.server.configuration.SelectKnownPacksPacket
import net.minestom.server.network.player.GameProfile
import net.minestom.server.network.player.PlayerConnection

/**
 * A real Minestom server in the test's process, with fake players connected to it; it binds no port.
 */
object TestServer {
    init {
        MinecraftServer.init()
        // Only the dispatcher is started, not the server, so time moves only when tick is called.
        MinecraftServer.process().dispatcher().start()
    }

    /**
     * Each repeat runs one full server tick stamped with the current time; tick(3) runs three in a
     * row with no wait between them.
     */
    fun tick(times: Int = 1) = repeat(times) { MinecraftServer.process().ticker().tick(System.nanoTime()) }

    /** A world of stone up to y=40. */
    fun createWorld(): InstanceContainer = MinecraftServer.getInstanceManager().createInstanceContainer().apply {
        // Generated chunks are filled with stone from y=0 up to 40, so entities placed at y=40
        // stand on top of it.
        setGenerator { it.modifier().fillHeight(0, 40, Block.STONE) }
        // Chunk 0,0 is loaded and waited for, so positions near the origin are ready before the
        // world is returned.
        loadChunk(0, 0).join()
    }

    /** Records every packet the server sends to its player. */
    class FakeConnection : PlayerConnection() {
        val packets = CopyOnWriteArrayList<ServerPacket>()

        override fun sendPacket(packet: SendablePacket) {
            // Packets are resolved against the connection's current server state, and only those
            // that yield a server packet are kept. The state switches in connect therefore decide
            // what gets recorded.
            SendablePacket.extractServerPacket(serverState, packet)?.let(packets::add)
        }

        override fun getRemoteAddress(): SocketAddress = InetSocketAddress.createUnresolved("localhost", 25565)

        /**
         * The client is taken to know every pack the server offers, in a future that is already
         * complete, so configuration never waits on a reply.
         */
        override fun requestKnownPacks(serverPacks: List<SelectKnownPacksPacket.Entry>) = CompletableFuture.completedFuture(serverPacks)
    }

    /**
     * Numbers the fake players' usernames player1, player2 and so on, counting across every test
     * in the run.
     */
    private var count = 0

    fun connect(instance: Instance, pos: Pos = Pos(0.0, 40.0, 0.0)): Player {
        val manager = MinecraftServer.getConnectionManager()
        val connection = FakeConnection()
        val player = manager.createPlayer(connection, GameProfile(UUID.randomUUID(), "player${++count}"))
        // The spawn instance and respawn point are set in the configuration event, where the
        // server takes the player's destination.
        player.eventNode().addListener(AsyncPlayerConfigurationEvent::class.java) {
            it.spawningInstance = instance
            player.respawnPoint = pos
        }
        // Both sides are put into configuration before doConfiguration runs, matching the state
        // the server expects at that step.
        connection.setClientState(ConnectionState.CONFIGURATION)
        connection.setServerState(ConnectionState.CONFIGURATION)
        // Configuration and the switch to play run on a virtual thread that is joined, so connect
        // blocks until both finish.
        Thread.ofVirtual().start {
            manager.doConfiguration(player, true)
            manager.transitionConfigToPlay(player)
        }.join()
        connection.setClientState(ConnectionState.PLAY)
        connection.setServerState(ConnectionState.PLAY)
        // Runs after both states are set to play; only then is the player returned.
        manager.updateWaitingPlayers()
        return player
    }
}

/**
 * Works only for players made by connect; any other connection fails the cast with
 * ClassCastException.
 */
val Player.packets: MutableList<ServerPacket> get() = (playerConnection as TestServer.FakeConnection).packets
