/*
 * Wraps the store's newId as a no-argument function; each call delegates to it.
 */
package com.zenmerex.app.core.movies

internal class MovieStoreAnswerSoonNewId(private val store: MovieStore) : () -> String {
    override fun invoke() = store.newId()
}
