/*
 * Holds a team's name and color; its id comes lazily from Teams, throwing if unregistered.
 */
package com.ralritro.engine.team

import com.ralritro.engine.api.util.StandardColor

data class Team(
    val name: String,
    val standardColor: StandardColor
) {
    val id: String by lazy { Teams.get(this)!! }
    val color: Int = standardColor.colorValue

    override fun toString(): String = name
}
