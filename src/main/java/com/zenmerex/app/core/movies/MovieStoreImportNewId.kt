/*
 * Exposes the store's newId as a () -> String, passing each invocation straight to it.
 */
package com.zenmerex.app.core.movies

internal class MovieStoreImportNewId(private val store: MovieStore) : () -> String {
    override fun invoke() = store.newId()
}
