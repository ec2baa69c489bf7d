package com.ralritro.engine.game.handler

import com.ralritro.engine.api.util.smoothProgressSin
import com.ralritro.engine.game.instance.GameInstance
import com.ralritro.engine.text.TextWidth
import com.ralritro.engine.text.configured.Offsets
import java.util.UUID
import net.kyori.adventure.text.Component
import net.minestom.server.scoreboard.Sidebar

class KillFeedHandler {
    private val sidebar = Sidebar(Component.empty())
    private var tick: Int = 0

    // entries whose sidebar line could not be created yet; one of them is retried on every tick
    private val pendingEntries = mutableListOf<PendingEntry>()

    /**
     * Insertion order is oldest first; renumbering in tick gives the oldest the highest score.
     */
    private val entries = linkedSetOf<Entry>()

    data class PendingEntry(val component: Component, val lifetime: Int)

    data class Entry(val component: Component, val addedAt: Int, val lifetime: Int, var line: Sidebar.ScoreboardLine) {
        // An entry is removed once alive this long: 80 + 10 = 90 ticks by default.
        val fullLifetime = lifetime + OUTRO_TIME
    }

    /**
     * Blank lines get scores 0 to 6, below every entry, but still count in lines.size.
     */
    init {
        for (i in 0 until BUFFER) {
            sidebar.createLine(createLine(i))
        }
    }

    fun show(instance: GameInstance<*, *>) {
        instance.showSidebar(sidebar)
    }

    fun hide(instance: GameInstance<*, *>) {
        instance.hideSidebar(sidebar)
    }

    fun add(component: Component, lifetime: Int = 80) {
        try {
            tryCreateLine(component, lifetime)
        } catch (e: Throwable) {
            pendingEntries += PendingEntry(component, lifetime)
        }
    }

    fun tick() {
        // remove expired entries
        var entriesRemoved = false
        val iterator = entries.iterator()
        while(iterator.hasNext()) {
            val entry = iterator.next()

            val timeSinceAdded = tick - entry.addedAt
            if(timeSinceAdded >= entry.fullLifetime) {
                sidebar.removeLine(entry.line.id)
                iterator.remove()
                entriesRemoved = true
            }
        }
        // Renumber survivors 999, 998, ... so their scores stay ordered and above newer lines.
        if(entriesRemoved) {
            entries.forEachIndexed { index, entry ->
                val newLine = createLine(999 - index)
                sidebar.removeLine(entry.line.id)
                sidebar.createLine(newLine)
                entry.line = newLine
            }
        }

        // Null when empty, which skips tickEntry; every entry is padded to the widest one.
        val largestWidth = entries.maxOfOrNull { TextWidth.width(it.component) }
        largestWidth?.let { largestWidth ->
            for(entry in entries) {
                tickEntry(entry, tick - entry.addedAt, largestWidth)
            }
        }

        // finally, take the next entry in the pending list & try to process it
        if(pendingEntries.isNotEmpty()) {
            // Only one pending entry is tried per tick; on failure it goes back to the front to
            // keep order.
            val pendingEntry = pendingEntries.removeAt(0)
            try {
                tryCreateLine(pendingEntry.component, pendingEntry.lifetime)
            } catch (e: Throwable) {
                pendingEntries.add(0, pendingEntry)
            }
        }

        tick++
    }

    private fun tryCreateLine(component: Component, lifetime: Int) {
        // With 7 blanks and 2 entries this scores 999 - 9 = 990, below both entries.
        val line = createLine(999 - sidebar.lines.size)
        sidebar.createLine(line)
        entries += Entry(component, tick, lifetime, line)
    }

    fun tickEntry(entry: Entry, aliveTicks: Int, largestWidth: Double) {
        val component = entry.component
        val prefixSpace = largestWidth - TextWidth.width(component)

        if (aliveTicks < INTRO_TIME) {
            // this is a progress from 0 to 1, reversed here so the offset shrinks during the intro
            val progress = aliveTicks.toDouble() / INTRO_TIME
            // basically, this progress we slap through a sine wave to get the final progress
            // which determines our smooth offset
            val finalProgress = smoothProgressSin((1f - progress))
            // Input runs from 1 at aliveTicks 0 down to 0.1 at 9; the result times 100 adds to the
            // padding.
            val modifiedComponent = Offsets.transient(Math.rint(prefixSpace + (finalProgress * 100)).toInt(), component)
            sidebar.updateLineContent(entry.line.id, modifiedComponent)
        } else if (aliveTicks > entry.lifetime) {
            // when we're in the outro, this progress goes from 0 to 1 instead
            val progress = (aliveTicks - entry.lifetime).toDouble() / OUTRO_TIME
            // we once again slap this progress through the sine wave to get the final
            // progress,
            // which determines our smooth offset.
            val finalProgress = smoothProgressSin(progress)
            // The entry is removed at lifetime + OUTRO_TIME, so progress reaches at most 0.9 here.
            val modifiedComponent = Offsets.transient(Math.rint(prefixSpace + (finalProgress * 100)).toInt(), component)
            sidebar.updateLineContent(entry.line.id, modifiedComponent)
        } else {
            sidebar.updateLineContent(entry.line.id, Offsets.offset(prefixSpace, component))
        }
    }

    private fun createLine(line: Int) = Sidebar.ScoreboardLine(
        UUID.randomUUID().toString(),
        Component.empty(),
        line,
        Sidebar.NumberFormat.blank()
    )

    companion object {
        const val INTRO_TIME = 10
        const val OUTRO_TIME = 10
        const val BUFFER = 7
    }
}
