/*
 * Pairs a setting key with an item sprite for display and an optional listener that receives the
 * changed setting.
 */
package com.ralritro.engine.settings.key

import com.ralritro.engine.settings.entry.Setting
import net.mcbrawls.auxil.provider.model.ItemSprite

open class DisplayedSetting<T : Setting>(
    val key: SettingKey<T>,
    val sprite: ItemSprite,
    val changeListener: ChangeListener<T>? = null
) {
    interface ChangeListener<T : Setting> {
        fun onChange(setting: T)
    }
}
