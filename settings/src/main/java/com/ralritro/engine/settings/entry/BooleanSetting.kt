/*
 * Holds an on/off value that starts at its default, is written as "true" or "false", flips on
 * every cycle and reports whether a reset changed it. The companion builds a key whose factory
 * makes a fresh setting carrying the same description and default.
 */
package com.ralritro.engine.settings.entry

import com.ralritro.engine.settings.key.SettingKey

/**
 * A setting that is either on or off.
 */
class BooleanSetting(
    private val description: String,
    val default: Boolean
) : Setting {
    var value = default

    override fun getDescription(): String = description

    override fun serializeValue(): String = value.toString()

    override fun deserializeValue(value: String) {
        // toBooleanStrict accepts only "true" or "false" and throws IllegalArgumentException on
        // anything else, so bad text leaves the current value unchanged.
        this.value = value.toBooleanStrict()
    }

    // With two values, cycling either way flips it
    override fun cycleValue(reverse: Boolean) {
        value = !value
    }

    override fun resetValue(): Boolean {
        val wasDefault = isDefault()
        value = default
        // Returns false when the value was already the default, so a caller can tell whether the
        // reset did anything.
        return !wasDefault
    }

    override fun isDefault(): Boolean = value == default

    companion object {
        fun createKey(displayName: String, description: String, default: Boolean): SettingKey<BooleanSetting> =
            SettingKey(displayName, description) { BooleanSetting(description, default) }
    }
}
