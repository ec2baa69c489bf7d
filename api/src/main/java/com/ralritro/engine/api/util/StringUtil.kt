/*
 * Greedy word wrap: splits on single spaces and packs words into lines of at most maxLength
 * characters.
 */
package com.ralritro.engine.api.util

object StringUtil {

    fun truncateString(input: String, maxLength: Int): List<String> {
        val words = input.split(" ")
        val lines = mutableListOf<String>()
        var currentLine = StringBuilder()
        for (word in words) {
            if (currentLine.isEmpty()) {
                currentLine.append(word)
            } else if (currentLine.length + word.length + 1 <= maxLength) {
                currentLine.append(" $word")
            } else {
                lines.add(currentLine.toString())
                currentLine = StringBuilder(word)
            }
        }
        lines.add(currentLine.toString())
        return lines
    }
}
