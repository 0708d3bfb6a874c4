package com.zenmerex.app.core.games.tables

import java.util.Comparator

/** Orders card ranks from deuce up to ace. */
private class RankComparator : Comparator<Char> {
    /**
     * Characters outside the list get index -1 and sort below deuce; 'T' (8) beats '9' (7).
     */
    override fun compare(a: Char, b: Char): Int = "23456789TJQKA".indexOf(a)
        .compareTo("23456789TJQKA".indexOf(b))
}
