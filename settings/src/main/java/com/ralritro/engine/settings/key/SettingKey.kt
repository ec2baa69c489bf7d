/*
 * Describes one setting by display name and description, and creates its setting objects through a
 * factory function.
 */
package com.ralritro.engine.settings.key

import com.ralritro.engine.settings.entry.Setting

data class SettingKey<T : Setting>(
    val displayName: String,
    val description: String,
    val ruleFactory: () -> T
) {
    /**
     * The ID this key is registered under in [SettingKeys].
     */
    val id: String by lazy { SettingKeys.get(this)!! }

    /**
     * Each call runs the factory again and returns a new instance.
     */
    fun createSetting(): T {
        return this.ruleFactory()
    }

    override fun toString(): String {
        return this.displayName
    }
}
