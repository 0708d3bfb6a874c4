/*
 * Pairs a movies place with an integer depth, compared by value.
 */
package com.zenmerex.app.ui.movies

internal data class Shown(val place: MoviesPlace, val depth: Int)
