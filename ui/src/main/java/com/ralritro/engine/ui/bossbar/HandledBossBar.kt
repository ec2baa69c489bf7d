package com.ralritro.engine.ui.bossbar

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component

/**
 * A manager with what we want to do to a boss bar.
 */
abstract class HandledBossBar {
    abstract fun show(audience: Audience, name: Component? = null)
    abstract fun hide(audience: Audience)

    /**
     * name, color, progress and overlay all route here, so they reach whatever bars the subclass
     * holds.
     */
    protected abstract fun modify(action: (BossBar) -> Unit)

    fun name(name: Component) = modify { it.name(name) }
    fun color(color: BossBar.Color) = modify { it.color(color) }
    fun progress(progress: Float) = modify { it.progress(progress) }
    fun overlay(overlay: BossBar.Overlay) = modify { it.overlay(overlay) }

    companion object {
        /**
         * Create a boss bar with the default parameters.
         */
        fun createBar(): BossBar {
            // Empty name, zero progress, white, 20 notches.
            return BossBar.bossBar(Component.empty(), 0F, BossBar.Color.WHITE, BossBar.Overlay.NOTCHED_20)
        }
    }
}
