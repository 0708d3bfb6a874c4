/*
 * Lists the three looks a badge can take: Got, NotYet, Secret.
 */
package com.zenmerex.app.ui.achievements

enum class BadgeLook {
    Got,

    NotYet,

    Secret,
}
