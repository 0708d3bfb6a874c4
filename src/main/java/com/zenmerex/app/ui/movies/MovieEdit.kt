package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieStatus

/**
 * The edit dialog's draft: the saved [movie] being edited, if any, with its [title] and
 * [status].
 */
internal class MovieEdit(val movie: MovieItem?, val title: String, val status: MovieStatus)
