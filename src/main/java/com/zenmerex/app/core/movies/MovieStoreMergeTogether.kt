/*
 * Adapts MovieImport.together into a two-item function, passing both items through in order.
 */
package com.zenmerex.app.core.movies

internal class MovieStoreMergeTogether(private val movieImport: MovieImport) : (MovieItem, MovieItem) -> MovieItem {
    override fun invoke(a: MovieItem, b: MovieItem) = movieImport.together(a, b)
}
