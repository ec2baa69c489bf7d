/*
 * Declares a fixed set of eight teams in a Registry, each under a lowercase id with a display name
 * and a standard color.
 */
package com.ralritro.engine.team

import com.ralritro.engine.api.util.StandardColor
import com.ralritro.engine.api.util.StandardColors
import net.mcbrawls.api.registry.Registry

object Teams : Registry<Team>() {
    val ALPHA = register("alpha", "Alpha", StandardColors.RED)
    val BRAVO = register("bravo", "Bravo", StandardColors.BLUE)
    val CHARLIE = register("charlie", "Charlie", StandardColors.GREEN)
    val DELTA = register("delta", "Delta", StandardColors.ORANGE)
    val ECHO = register("echo", "Echo", StandardColors.PURPLE)
    val FOXTROT = register("foxtrot", "Foxtrot", StandardColors.YELLOW)
    val GOLF = register("golf", "Golf", StandardColors.CYAN)
    val HOTEL = register("hotel", "Hotel", StandardColors.GRAY)

    /**
     * Builds a Team from the name and color, passes it with the id to the inherited register call,
     * and returns the created team.
     */
    private fun register(id: String, name: String, standardColor: StandardColor): Team {
        return register(id, Team(name, standardColor))
    }
}
