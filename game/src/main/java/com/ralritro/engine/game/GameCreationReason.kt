/*
 * Serializable enum of the ways a game can be created, stored in GameContext.
 */
package com.ralritro.engine.game

import kotlinx.serialization.Serializable

@Serializable
enum class GameCreationReason {
    COMMAND,
    QUEUE,
    TOURNAMENT
}
