/*
 * Minestom event that carries a tournament, a round index and a game instance to its listeners.
 */
package com.ralritro.engine.tournament

import com.ralritro.engine.game.instance.GameInstance
import net.minestom.server.event.Event

class TournamentRoundCompleteEvent(
    val tournament: Tournament,
    val roundIndex: Int,
    val instance: GameInstance<*, *>,
) : Event
