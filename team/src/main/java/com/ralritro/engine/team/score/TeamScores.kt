/*
 * Team scores that start every configured team at zero; initialize must run before config is read.
 */
package com.ralritro.engine.team.score

import com.ralritro.engine.team.Team
import com.ralritro.engine.team.TeamConfig

open class TeamScores : Scores<Team>() {
    lateinit var config: TeamConfig

    fun initialize(config: TeamConfig) {
        this.config = config
        config.teams.forEach { set(it, 0) }
    }
}
