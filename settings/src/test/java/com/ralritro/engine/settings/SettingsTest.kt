/*
 * Checks that a setting key builds a setting whose value cycles, serializes, resets and rejects
 * unreadable text. It also checks that ids are their own strings, as hide_cosmetics shows for
 * HIDE_OBTRUSIVE_COSMETICS.
 */
package com.ralritro.engine.settings

import com.ralritro.engine.settings.key.SettingKeys
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SettingsTest {
    @Test
    fun `a setting key creates a setting that cycles, serializes and resets`() {
        val key = SettingKeys.JUMP_PAD_ARC_DISPLAY
        assertEquals("jump_pad_arc_display", key.id)
        assertEquals("hide_cosmetics", SettingKeys.HIDE_OBTRUSIVE_COSMETICS.id)

        val setting = key.createSetting()
        assertEquals(key.description, setting.getDescription())
        assertTrue(setting.isDefault())
        assertEquals("true", setting.serializeValue())
        // From the default true, one cycle gives false and a reverse cycle gives true again,
        // because both directions flip a two-valued setting.
        setting.cycleValue()
        assertEquals("false", setting.serializeValue())
        assertFalse(setting.isDefault())
        setting.cycleValue(reverse = true)
        assertTrue(setting.isDefault())

        setting.deserializeValue("false")
        // After loading false, the first reset reports a change and the second reports none.
        assertTrue(setting.resetValue())
        assertFalse(setting.resetValue())
        assertEquals("true", setting.serializeValue())
        // Strict parsing rejects "maybe".
        assertFailsWith<IllegalArgumentException> { setting.deserializeValue("maybe") }

        // This key defaults to false, unlike the arc display's true.
        assertEquals("false", SettingKeys.HIDE_OBTRUSIVE_COSMETICS.createSetting().serializeValue())
    }
}
