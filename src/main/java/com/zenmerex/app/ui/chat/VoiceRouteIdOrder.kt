package com.zenmerex.app.ui.chat

import java.util.Comparator

/** Orders voice routes by machine id. */
class VoiceRouteIdOrder : Comparator<Triple<String, Boolean, String>> {
    /**
     * Only the id is compared, so routes with equal ids tie.
     */
    override fun compare(a: Triple<String, Boolean, String>, b: Triple<String, Boolean, String>): Int =
        compareValues(a.first, b.first)
}
