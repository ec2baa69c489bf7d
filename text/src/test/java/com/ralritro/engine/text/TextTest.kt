/*
 * Tests text layout: pixel widths measured per font, with bold, nested children and translatable
 * arguments counted. It tests offsets and overlays built from negative-space characters and
 * composed pieces such as progress bars, versus lines, screen backgrounds, links and tooltips. It
 * tests announcements with bracketed, coloured prefixes, and title builders with their time
 * presets. Several checks walk whole component trees with the all() helper and compare the visible
 * text or the translation keys that carry the spacing.
 */
package com.ralritro.engine.text

import com.ralritro.engine.text.announcer.AnnouncementContext
import com.ralritro.engine.text.announcer.AnnouncementContext.Companion.announce
import com.ralritro.engine.text.announcer.BracketStyle
import com.ralritro.engine.text.announcer.DualColorScheme
import com.ralritro.engine.text.configured.Components
import com.ralritro.engine.text.configured.Offsets
import com.ralritro.engine.text.configured.Overlays
import com.ralritro.engine.text.configured.text
import com.ralritro.engine.text.title.TimePresets
import com.ralritro.engine.text.title.cover
import com.ralritro.engine.text.title.fadeOut
import com.ralritro.engine.text.title.times
import java.time.Duration
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ObjectComponent
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.TranslatableComponent
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.title.Title
import net.mcbrawls.auxil.provider.font.NegativeSpaceFontProvider
import net.minestom.server.item.Material
import org.junit.jupiter.api.Test

class TextTest {
    private fun text(content: String) = Component.text(content)

    /** Every component in the tree, translatable arguments included. */
    private fun Component.all(): List<Component> =
        listOf(this) + children().flatMap { it.all() } + ((this as? TranslatableComponent)?.arguments()?.flatMap { it.asComponent().all() } ?: emptyList())

    @Test
    fun `text width follows the fonts, bold, children and arguments`() {
        // Bold adds one pixel per character: "Hi" goes from 8 to 10.
        assertEquals(8.0, TextWidth.width(text("Hi")))
        assertEquals(10.0, TextWidth.width(text("Hi").decorate(TextDecoration.BOLD)))
        // Style passes from parent to child: here only b is bold, while in the next line the child
        // "il" is bold too.
        assertEquals(13.0, TextWidth.width(text("a").append(text("b").decorate(TextDecoration.BOLD))))
        assertEquals(14.0, TextWidth.width(text("b").decorate(TextDecoration.BOLD).append(text("il"))))
        // an offset's text is set in the default font by name
        assertEquals(24.0, TextWidth.width(Offsets.transient(5, text("word"))))
        // A negative space measures exactly its amount, so it takes width away from a line.
        assertEquals(-37.0, TextWidth.width(Offsets.space(-37.0)))
        // a plus bold b is 13 and bold adds 1, so "ab" is 12. The translation key's own text
        // therefore adds nothing.
        assertEquals(12.0, TextWidth.width(Component.translatable("chat.type.text", text("ab"))))
        assertEquals(TextWidth.PLAYER_HEAD_WIDTH, TextWidth.width(Components.createPlayerHead(UUID(1, 1))))
        // A font the measurer does not know counts as zero width rather than failing.
        assertEquals(0.0, TextWidth.width(text("x").font(Key.key("engine", "unknown"))))
    }

    @Test
    fun `offsets, overlays and components lay text out`() {
        val word = text("word")
        val wordWidth = TextWidth.width(word)
        // A zero offset adds no spacer and gives back a component equal to the word.
        assertEquals(word, Offsets.offset(0.0, word))
        // The sign decides the order: the 3-pixel spacer comes before the word for +3 and after it
        // for -3.
        assertEquals(listOf(3.0, wordWidth), Offsets.offset(3.0, word).children().map { TextWidth.width(it) })
        assertEquals(listOf(wordWidth, 3.0), Offsets.offset(-3.0, word).children().map { TextWidth.width(it) })
        // The key moves the text 5 pixels and back around its argument, so the whole still
        // measures as the word.
        val moved = Offsets.transient(5, word) as TranslatableComponent
        assertEquals(wordWidth, TextWidth.width(moved))
        assertEquals(NegativeSpaceFontProvider.get(5) + "%s" + NegativeSpaceFontProvider.get(-5), moved.key())
        // Both overlays net zero width, even when the second text is longer than the first.
        assertEquals(0.0, TextWidth.width(Overlays.overlay(word, text("longer word"))))
        assertEquals(0.0, TextWidth.width(Overlays.overlayCentered(word, text("longer word"))))

        // 0.6 of 4 chunks is 2.4, yet three chunks are green, so a partly filled chunk is drawn as
        // filled. The rest are gray.
        val bar = Components.createChunkyProgress(4, 0.6f, text("#"), text("-"), NamedTextColor.GREEN)
        assertEquals(listOf(NamedTextColor.GREEN, NamedTextColor.GREEN, NamedTextColor.GREEN, NamedTextColor.GRAY), bar.children().map { it.color() })
        assertNull(Components.getEasedOffset(1.0))
        assertEquals(53.0, Components.getEasedOffset(0.0, 10.0))
        assertTrue(Components.itemObject(Material.DIAMOND).toString().contains("item/diamond"))

        val two = Components.createVersusForN(listOf("red", "blue"), { text("[$it]") }, { text(it) })
        // The filter drops empty strings and the negative-space characters, which start at 0xF800,
        // leaving the visible text in walk order. With two entries, each side is mirrored around
        // one bar.
        assertEquals(listOf("[red]", "red", "|", "blue", "[blue]"), two.all().filterIsInstance<TextComponent>().map { it.content() }.filter { it.isNotEmpty() && it.first().code < 0xF800 })
        val three = Components.createVersusForN(listOf("a", "b", "c"), { text(it) }, { text("unused") })
        // With three entries only the first formatter is used, and the entries are joined by bars.
        assertEquals(listOf("a", "|", "b", "|", "c"), three.all().filterIsInstance<TextComponent>().map { it.content() }.filter { it.isNotEmpty() && it.first().code < 0xF800 })

        // the overlay is centred on the background, and the whole is moved back by the indent
        val background = text("background")
        val overlay = text("PLAY")
        // The whole is moved back 10 pixels and forward again in its key, yet it measures as the
        // background alone.
        val screen = Components.createScreenBackground(background, 10, overlay) as TranslatableComponent
        assertEquals(NegativeSpaceFontProvider.get(-10) + "%s" + NegativeSpaceFontProvider.get(10), screen.key())
        assertEquals(TextWidth.width(background), TextWidth.width(screen))
        // The centring offset is half the width difference, rounded by Math.rint, which takes the
        // nearest whole pixel and sends ties to the even one.
        val centred = Math.rint((TextWidth.width(background) - TextWidth.width(overlay)) / 2).toInt()
        // Picks the last translatable in walk order whose arguments hold the overlay set in the
        // default font, which is the one that places the overlay.
        val placed = screen.all().filterIsInstance<TranslatableComponent>().last { it.arguments().any { argument -> argument.asComponent().all().contains(overlay.font(Key.key("default"))) } }
        assertEquals(NegativeSpaceFontProvider.get(centred) + "%s" + NegativeSpaceFontProvider.get(-centred), placed.key())

        // Both link forms, with and without the extra component, open the address on click and
        // show it on hover.
        for (link in listOf(Components.link("docs", "https://example.org"), Components.link("docs", "https://example.org", text("^")))) {
            assertEquals(ClickEvent.openUrl("https://example.org"), link.clickEvent())
            assertTrue(link.hoverEvent().toString().contains("example.org"))
        }

        // The tooltip is gray and reads the click label, a separator, then the action.
        val tooltip = ClickTypeTooltip("Open", text("L")).create()
        assertEquals(NamedTextColor.GRAY, tooltip.color())
        assertEquals(listOf("L", " | ", "Open"), tooltip.children().map { (it as TextComponent).content() })
        // A text block that appends one component gives that component back.
        assertEquals(word, text { append(word) })
    }

    @Test
    fun `announcements carry their prefix and colours`() {
        val received = mutableListOf<Component>()
        val audience = object : Audience {
            override fun sendMessage(message: Component) { received += message }
        }
        // HARD brackets wrap the prefix, and the INFO scheme colours the brackets white and the
        // message yellow.
        val context = AnnouncementContext(text("!"), DualColorScheme.INFO, BracketStyle.HARD)
        audience.announce(text("Round over"), context)
        val (prefix, message) = received.single().children()
        assertEquals(listOf("[", "!", "] "), prefix.children().map { (it as TextComponent).content() })
        assertEquals(NamedTextColor.WHITE, prefix.children().first().color())
        assertEquals(NamedTextColor.YELLOW, message.color())
        // The empty context leaves a message as it is and gives an empty prefix.
        assertEquals(text("plain").color(NamedTextColor.RED), AnnouncementContext.EMPTY.createAnnouncement(text("plain").color(NamedTextColor.RED)))
        assertEquals(Component.empty(), AnnouncementContext.EMPTY.createPrefix())
    }

    @Test
    fun `titles cover the screen with their times`() {
        // The sprite becomes the title, tinted 0x00FF00, and the builder's two subtitle texts are
        // overlaid and centred.
        val title = cover(text("sprite"), 0x00FF00, TimePresets.IN) { subtitle(text("one"), text("two")) }
        assertEquals(0x00FF00, title.title().color()?.value())
        assertEquals(Overlays.overlayCentered(text("one"), text("two")), title.subtitle())
        // The IN preset fades in over 500 ms, stays for 30 s and has no fade out.
        assertEquals(Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(30), Duration.ZERO), title.times())
        assertEquals(Title.Times.times(Duration.ZERO, Duration.ofMillis(250), Duration.ofMillis(250)), TimePresets.HUB_TELEPORT)
        assertEquals(Title.Times.times(Duration.ZERO, Duration.ZERO, Duration.ofSeconds(1)), TimePresets.LONG_OUT)
        // fadeOut(d) gives the same times as a block that sets only fadeOut.
        assertEquals(fadeOut(2.seconds), times { fadeOut = 2.seconds })
    }
}
