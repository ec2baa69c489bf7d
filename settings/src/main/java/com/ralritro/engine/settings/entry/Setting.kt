package com.ralritro.engine.settings.entry

import net.kyori.adventure.text.Component

/**
 * A rule for the game.
 */
interface Setting {
    /**
     * An optional sprite to be displayed for this rule.
     */
    fun getSprite(): Component? {
        // Null means no sprite is shown for this rule.
        return null
    }

    fun getDescription(): String

    /**
     * The returned string is the form deserializeValue reads back, so the two should round-trip
     * one value.
     */
    fun serializeValue(): String
    fun deserializeValue(value: String)

    /**
     * Cycles the value of this rule. If reversed, cycle backwards.
     */
    fun cycleValue(reverse: Boolean = false)

    /**
     * Reset the value for this rule, returning whether a reset was needed at all.
     *
     * @return Whether the rule was not reset before.
     */
    fun resetValue(): Boolean

    /**
     * @return Whether this rule is set to the default for this game.
     */
    fun isDefault(): Boolean
}
