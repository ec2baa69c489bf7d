/*
 * A bare Minestom scoreboard Team subclass with no added behaviour.
 */
package com.ralritro.engine.team.client

import net.minestom.server.scoreboard.Team

class ClientTeam(
    name: String,
) : Team(name)
