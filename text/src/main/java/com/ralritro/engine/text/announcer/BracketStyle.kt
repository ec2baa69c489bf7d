/*
 * Bracket pairs placed around announcement sprite prefixes; NONE adds no brackets.
 */
package com.ralritro.engine.text.announcer

enum class BracketStyle(val prefix: String, val suffix: String) {
    SOFT("(", ")"),
    HARD("[", "]"),
    NONE("", "")
}
