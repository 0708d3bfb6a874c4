/*
 * Holds fixed draughts and chess positions, built once from square-name lists or FEN piece
 * placement.
 */
package com.zenmerex.app.ui.games

object BoardPictures {
    /**
     * Each list names twelve squares, the first on ranks 1 to 3, the second on ranks 6 to 8.
     */
    val draughtsStart = draughtsBoard("a1 c1 e1 g1 b2 d2 f2 h2 a3 c3 e3 g3", "b8 d8 f8 h8 a7 c7 e7 g7 b6 d6 f6 h6")
    val draughtsMove = draughtsBoard("a1 c1 e1 b2 d2 h2 a3 c3 e3 h4", "d8 f8 a7 c7 e7 b6 d6 h6 d4 f6")
    val draughtsPast = draughtsBoard("c1 e1 b2 a3", "b8 d8 f8 e7 g7 b6 h6", whiteKings = "d4")

    /**
     * Only FEN piece placement is passed, with ranks from 8 down to 1.
     */
    val chessStart = fenBoard("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR")
    val chessSicilian = fenBoard("rnbq1rk1/1p2bppp/p2p1n2/4p3/4P3/1NN5/PPP1BPPP/R1BQ1RK1")
    /**
     * In FEN, digits count empty squares, so 3r2k1 is three empties, rook, two empties, king, one
     * empty.
     */
    val chessDraw = fenBoard("3r2k1/pp3ppp/8/8/8/8/PP3PPP/3R2K1")
}
