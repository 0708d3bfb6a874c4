/*
 * Loads every piece's art once, on the first read of all, by probing each set in PieceArt.SETS,
 * both colours and each of the eight letters for a text resource.
 */
package com.zenmerex.app.ui.games

/**
 * The art of the piece sets [PieceArt] draws, keyed by (set, white, letter): each value holds one
 * path op per line in [PieceArt]'s format. The art ships as resources
 * `pieces/<set>/<w|b><letter>.txt` on the classpath; a piece without its file has no art here, and
 * the board draws it with the built-in pieces instead.
 */
object PieceSetsData {
    private val LETTERS = "KQRBNPMD"

    val all: Map<Triple<String, Boolean, Char>, String> by lazy {
        buildMap {
            for (set in PieceArt.SETS) for (white in listOf(true, false)) for (letter in LETTERS) {
                val path = "/pieces/$set/${if (white) 'w' else 'b'}$letter.txt"
                // getResourceAsStream gives null for a missing file, so the key is simply absent;
                // use closes the stream after reading.
                PieceSetsData::class.java.getResourceAsStream(path)?.use { put(Triple(set, white, letter), it.readBytes().decodeToString()) }
            }
        }
    }
}
