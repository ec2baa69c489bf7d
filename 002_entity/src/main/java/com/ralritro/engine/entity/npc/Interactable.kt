package com.ralritro.engine.entity.npc

import net.minestom.server.entity.Player

interface Interactable {
    /**
     * Internal handler for initial interaction, should not be called externally other than triggers
     */
    fun interactInternal(player: Player)
}
