/*
 * Registers the built-in boolean setting keys under string ids in a registry when the object first
 * initializes, and keeps each key in a typed field.
 */
package com.ralritro.engine.settings.key

import com.ralritro.engine.settings.entry.BooleanSetting
import net.mcbrawls.api.registry.Registry

object SettingKeys : Registry<SettingKey<*>>() {
    val JUMP_PAD_ARC_DISPLAY = registerKey("jump_pad_arc_display", BooleanSetting.createKey(
        "Jump Pad Arc Display",
        "Whether to show arc displays on jump pads.",
        true
    ))

    val HIDE_OBTRUSIVE_COSMETICS = registerKey("hide_cosmetics", BooleanSetting.createKey(
        "Hide Obtrusive Cosmetics",
        "Whether to hide obtrusive cosmetics of other players.",
        false
    ))

    /**
     * Returns the same key as K, so each field keeps its concrete key type.
     */
    fun <K : SettingKey<*>> registerKey(id: String, key: K): K {
        this.register(id, key)

        return key
    }
}
