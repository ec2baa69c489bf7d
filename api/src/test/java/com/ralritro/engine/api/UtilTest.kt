/*
 * Checks the small utility functions by their outputs: colour parsing, line wrapping, list
 * cycling, player limits, duration formatting, tick conversions and scheduling, title timings,
 * easing, movement along a facing, and entity positions. Each test builds what it needs. The
 * motion test also places a real entity in a TestServer world.
 */
package com.ralritro.engine.api

import com.ralritro.engine.api.util.ColorUtil
import com.ralritro.engine.api.util.DurationFormatter
import com.ralritro.engine.api.util.DurationFormatter.Companion.toHumanReadable
import com.ralritro.engine.api.util.PlayerRequirements
import com.ralritro.engine.api.util.StandardColors
import com.ralritro.engine.api.util.StringUtil
import com.ralritro.engine.api.util.TickDuration.inWholeTicks
import com.ralritro.engine.api.util.TickDuration.scheduleTask
import com.ralritro.engine.api.util.TickDuration.ticks
import com.ralritro.engine.api.util.buildArray
import com.ralritro.engine.api.util.centerPosition
import com.ralritro.engine.api.util.cycle
import com.ralritro.engine.api.util.duration
import com.ralritro.engine.api.util.eyePosition
import com.ralritro.engine.api.util.inferredVelocity
import com.ralritro.engine.api.util.introDuration
import com.ralritro.engine.api.util.moveForward
import com.ralritro.engine.api.util.moveTowards
import com.ralritro.engine.api.util.moveTowardsClamped
import com.ralritro.engine.api.util.smoothProgressSin
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.title.Title
import net.minestom.server.coordinate.Pos
import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityType
import net.minestom.server.timer.Scheduler
import org.junit.jupiter.api.Test

class UtilTest {
    @Test
    fun `value helpers`() {
        assertEquals(NamedTextColor.BLUE, ColorUtil.parseString("blue"))
        // A leading # reads the rest as hex, and a bare number is taken as the RGB integer itself,
        // so 255 is pure blue.
        assertEquals(TextColor.color(0x12AB34), ColorUtil.parseString("#12ab34"))
        assertEquals(TextColor.color(255), ColorUtil.parseString("255"))
        // Words are packed into lines of at most 9 characters. 'one two' is 7, and adding ' three'
        // would make 13, so three starts a new line; 'four five' is exactly 9 and fits.
        assertEquals(listOf("one two", "three", "four five"), StringUtil.truncateString("one two three four five", 9))
        assertEquals(listOf(1, 2), buildArray { add(1); add(2) }.toList())
        // cycle steps from the given element and wraps around, so after the last item c comes a,
        // and one step back from a gives c.
        assertEquals("a", listOf("a", "b", "c").cycle("c"))
        assertEquals("c", listOf("a", "b", "c").cycle("a", -1))
        // A null max stays null; the next test shows that a min above the max is refused.
        assertEquals(PlayerRequirements(2, null).max, null)
    }

    @Test
    fun `bad input is refused`() {
        // The limit check throws IllegalStateException, not IllegalArgumentException, so callers
        // catching it must expect that type.
        assertFailsWith<IllegalStateException> { PlayerRequirements(3, 2) }
        assertFailsWith<NumberFormatException> { ColorUtil.parseString("not a colour") }
        // With HOURS as the smallest unit and SECONDS as the largest, the range is reversed and
        // refused.
        assertFailsWith<IllegalArgumentException> { DurationFormatter(DurationUnit.HOURS, DurationUnit.SECONDS) }
        // A third unit equal to the largest is refused as well.
        assertFailsWith<IllegalArgumentException> { DurationFormatter(DurationUnit.SECONDS, DurationUnit.MINUTES, DurationUnit.MINUTES) }
    }

    @Test
    fun `time helpers`() {
        // The 400 ms below the smallest unit are dropped, not rounded, and each unit from hours
        // down to seconds gets its own part.
        assertEquals("1h 2m 3s", (1.hours + 2.minutes + 3.seconds + 400.milliseconds).toHumanReadable(DurationUnit.SECONDS, DurationUnit.HOURS))
        // With minutes as the only unit, the hour folds into it: 60 + 2 gives 62m, and the 3 s are
        // dropped.
        assertEquals("62m", (1.hours + 2.minutes + 3.seconds).toHumanReadable(DurationUnit.MINUTES))
        // below the smallest unit, the fallback units are tried
        assertEquals("400ms", 400.milliseconds.toHumanReadable(DurationUnit.SECONDS, fallbackMin = DurationUnit.MILLISECONDS))
        // Without a fallback, an amount below the smallest unit prints as zero of that unit.
        assertEquals("0s", 400.milliseconds.toHumanReadable(DurationUnit.SECONDS))
        assertEquals("400ms", 400.milliseconds.toHumanReadable(DurationUnit.MILLISECONDS))

        // One tick is 50 ms, so 20 ticks make a second for both Int and Long.
        assertEquals(1.seconds, 20.ticks)
        assertEquals(1.seconds, 20L.ticks)
        // Fractions are kept: 1.5 ticks × 50 ms gives 75 ms.
        assertEquals(75.milliseconds, 1.5.ticks)
        // 1500 ms / 50 ms gives 30 whole ticks.
        assertEquals(30L, 1.5.seconds.inWholeTicks)

        val scheduler = Scheduler.newScheduler()
        var runs = 0
        // Two ticks are 100 ms. The first processTick comes too early, and the test sleeps past
        // that time before processing again, so the delay is treated as wall-clock time rather
        // than as a count of processTick calls.
        scheduler.scheduleTask(2.ticks) { runs++ }
        scheduler.processTick()
        assertEquals(0, runs)
        Thread.sleep(300)
        repeat(2) { scheduler.processTick() }
        // Two more processTick calls still leave one run, so the task fires once and does not
        // repeat.
        assertEquals(1, runs)

        val times = Title.Times.times(java.time.Duration.ofMillis(500), java.time.Duration.ofSeconds(2), java.time.Duration.ofSeconds(1))
        // introDuration is fade-in plus stay, 500 + 2000 = 2500 ms; duration adds the 1000 ms
        // fade-out for 3500 ms.
        assertEquals(2500.milliseconds, times.introDuration)
        assertEquals(3500.milliseconds, times.duration)
    }

    @Test
    fun `motion helpers`() {
        assertEquals(0.0, smoothProgressSin(0.0), 1e-9)
        // At the halfway point the curve gives exactly 0.5, between its ends at 0 and 1.
        assertEquals(0.5, smoothProgressSin(0.5), 1e-9)
        assertEquals(1.0, smoothProgressSin(1.0), 1e-9)

        val facingSouth = Pos(0.0, 0.0, 0.0, 0f, 0f)
        // Yaw 0 faces positive z, so 2 blocks forward lands at z=2; yaw 90 faces negative x.
        assertTrue(facingSouth.moveForward(2.0).samePoint(Pos(0.0, 0.0, 2.0)))
        assertEquals(0.0, Pos(0.0, 0.0, 0.0, 90f, 0f).moveForward(1.0).distance(Pos(-1.0, 0.0, 0.0)), 1e-9)
        // moveTowards goes the full 5 blocks in the direction of (3,0,0), past the target, while
        // the clamped form stops at the target.
        assertTrue(facingSouth.moveTowards(Vec(3.0, 0.0, 0.0), 5.0).samePoint(Pos(5.0, 0.0, 0.0)))
        assertTrue(facingSouth.moveTowardsClamped(Vec(3.0, 0.0, 0.0), 5.0).samePoint(Pos(3.0, 0.0, 0.0)))
        // Standing on the target there is no direction to move in, so the position comes back
        // unchanged, facing included.
        assertEquals(facingSouth, facingSouth.moveTowards(Vec.ZERO, 1.0))

        val world = TestServer.createWorld()
        val entity = Entity(EntityType.ZOMBIE)
        entity.setInstance(world, Pos(0.0, 40.0, 0.0)).join()
        // The eye position is the entity's y plus its eye height, and the centre is its y plus
        // half its box height.
        assertEquals(40.0 + entity.eyeHeight, entity.eyePosition.y())
        assertEquals(40.0 + entity.boundingBox.height() / 2, entity.centerPosition.y())
        entity.teleport(Pos(1.0, 40.0, 2.0)).join()
        // After a teleport from (0,40,0) to (1,40,2), the inferred velocity equals that move,
        // (1,0,2).
        assertEquals(Vec(1.0, 0.0, 2.0), entity.inferredVelocity)
    }

    @Test
    fun `standard colours`() {
        assertEquals("black", StandardColors.get(StandardColors.BLACK))
        assertEquals("light_blue", StandardColors.get(StandardColors.LIGHT_BLUE))
        // BLACK and DARK_GRAY, GRAY and BROWN are equal colours under their own ids
        assertEquals("dark_gray", StandardColors.get(StandardColors.DARK_GRAY))
        // BROWN still maps to brown, so the lookup goes by the constant and not by its colour
        // value, and the codec gives back the same instance.
        assertEquals("brown", StandardColors.get(StandardColors.BROWN))
        assertSame(StandardColors.BROWN, StandardColors.codec.decode(StandardColors.codec.encode(StandardColors.BROWN)))
        // ORANGE's colour value is the same as the chat colour GOLD's.
        assertEquals(NamedTextColor.GOLD.value(), StandardColors.ORANGE.colorValue)
        // collectEntries is expected to yield 15 entries.
        assertEquals(15, StandardColors.collectEntries().size)
    }
}
