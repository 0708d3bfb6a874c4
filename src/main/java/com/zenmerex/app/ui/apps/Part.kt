/*
 * Generic load state where Loading and Failed are typed Nothing, so through covariance they fit
 * any Part<T>.
 */
package com.zenmerex.app.ui.apps

internal sealed interface Part<out T> {
    data object Loading : Part<Nothing>
    data class Failed(val message: String) : Part<Nothing>
    data class Ok<out T>(val value: T) : Part<T>
}
