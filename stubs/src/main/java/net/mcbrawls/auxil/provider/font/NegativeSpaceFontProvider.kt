// Stand-in for the maker's auxil library (net.mcbrawls.auxil), which is not fetched: only the
// members this project calls. The font has one character for each power of two from 1 to 1024
// pixels, forwards and backwards; a resource pack gives them those advances on the client.
package net.mcbrawls.auxil.provider.font

import net.kyori.adventure.key.Key

object NegativeSpaceFontProvider {
    val key: Key = Key.key("auxil", "negative_space")

    private const val LARGEST = 1024

    private val widths: Map<Char, Int> = buildMap {
        var width = 1
        var offset = 1
        while (width <= LARGEST) {
            put((0xF820 + offset).toChar(), width)
            put((0xF800 + offset).toChar(), -width)
            width *= 2
            offset++
        }
    }

    private val characters: Map<Int, Char> = widths.entries.associate { (char, width) -> width to char }

    /**
     * Characters of this font whose advances add up to [pixels].
     */
    fun get(pixels: Int): String = buildString {
        val sign = if (pixels < 0) -1 else 1
        var remaining = Math.abs(pixels)
        var width = LARGEST
        while (remaining > 0) {
            if (remaining >= width) {
                append(characters.getValue(sign * width))
                remaining -= width
            } else {
                width /= 2
            }
        }
    }

    fun widthOf(char: Char): Int = widths[char] ?: 0
}
