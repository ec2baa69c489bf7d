/*
 * Serializable enum listing the reasons a game can be removed.
 */
package com.ralritro.engine.game

import kotlinx.serialization.Serializable

@Serializable
enum class GameRemovalReason {
    ENDED_NATURALLY,
    COMMAND,
    EXCEPTION,
    INVALID,
    INACTIVE
}
