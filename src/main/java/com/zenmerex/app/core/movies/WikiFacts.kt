/*
 * Groups an extract, image URL, page URL and language, any of which may be null.
 */
package com.zenmerex.app.core.movies

data class WikiFacts(
    val extract: String?,
    val imageUrl: String?,
    val pageUrl: String?,
    val lang: String?,
)
