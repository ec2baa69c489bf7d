/*
 * Keeps one boss bar shared by every audience it is shown to, so each change to it reaches all of
 * its viewers at once.
 */
package com.ralritro.engine.ui.bossbar

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component

class GlobalBossBar : HandledBossBar() {
    private var bar: BossBar = createBar()

    override fun show(audience: Audience, name: Component?) {
        if (name != null) {
            // Renames the shared bar for all current viewers.
            name(name)
        }
        audience.showBossBar(bar)
    }

    override fun hide(audience: Audience) {
        audience.hideBossBar(bar)
    }

    override fun modify(action: (BossBar) -> Unit) {
        action(bar)
    }
}
