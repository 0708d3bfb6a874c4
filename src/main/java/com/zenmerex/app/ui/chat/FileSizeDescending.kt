package com.zenmerex.app.ui.chat

import java.io.File

/** Orders files by length, largest first. */
private class FileSizeDescending : Comparator<File> {
    /**
     * Arguments are swapped for descending order. Missing files report length 0, so they sort
     * last.
     */
    override fun compare(a: File, b: File): Int = b.length().compareTo(a.length())
}
