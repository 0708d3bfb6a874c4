/*
 * Invokes bootstrap method handles, checks their results against the expected type in args[2], and
 * keeps each outcome, value or LinkageError, in one of two atomic slots. failure and pass turn
 * reflective or unchecked-cast failures into thrown errors.
 */
package com.zenmerex.app.ui.media

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/** Linkage result kept per cell; a stored LinkageError is rethrown on every read. */
private class BootstrapLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {
        /**
         * A null cell marks an unlinked slot, since a stored value may itself be null.
         */
        val cells = AtomicReferenceArray<BootstrapLinkage?>(2)
        fun keep(slot: Int, value: Any?, error: LinkageError?): BootstrapLinkage? {
            // Only the first keep per slot stores anything. A later call, even with an error, gets
            // the earlier result back.
            cells.compareAndSet(slot, null, BootstrapLinkage(value, error))
            return cells[slot]
        }

        fun site(bootstrap: MethodHandle, vararg args: Any?): Any? =
            try {
                (bootstrap.invokeWithArguments(*args) as? CallSite
                    ?: throw ClassCastException())
                    .also {
                        // A mismatch throws WrongMethodTypeException, which the catch below wraps
                        // in BootstrapMethodError.
                        if (it.target.type() != args[2]) throw WrongMethodTypeException()
                    }
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }

        fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? =
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) throw BootstrapMethodError()
                MethodHandles.identity(args[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*args))
            } catch (error: Error) {
                // Errors pass unchanged, so the BootstrapMethodError from the parameter check is
                // not wrapped twice.
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }

        /**
         * A LinkageError cause is returned untouched. Otherwise a NoSuchFieldException, for
         * example, becomes a NoSuchFieldError with its message, and the new error's cause is set
         * to the exception's cause or to the exception itself.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError =
            (thrown.cause as? LinkageError) ?: when (thrown) {
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }.apply { initCause(thrown.cause ?: thrown) }

        /**
         * The cast is erased at runtime, so the throwable leaves as-is even when checked, and the
         * function never returns.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException =
            throw thrown as T
    }
}
