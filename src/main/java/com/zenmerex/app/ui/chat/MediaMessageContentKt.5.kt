package com.zenmerex.app.ui.chat

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Per-slot cache of a resolved bootstrap value, or of the linkage error that resolving it failed with.
 */
private class BootstrapLinkageCell internal constructor(
    internal val value: Any?,
    internal val error: LinkageError?
) {
    companion object {
        internal val cells = AtomicReferenceArray<BootstrapLinkageCell>(3)

        @Throws(Throwable::class)
        @JvmStatic
        internal fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown as T
        }

        @JvmStatic
        internal fun constant(bootstrap: MethodHandle?, vararg arguments: Any?): Any? {
            return try {
                if (bootstrap!!.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }

                // Casting through identity on the type in arguments[2] makes a mismatched result
                // fail here, wrapped as BootstrapMethodError.
                MethodHandles.identity(arguments[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        @JvmStatic
        internal fun site(bootstrap: MethodHandle?, vararg arguments: Any?): Any? {
            return try {
                val callSite = bootstrap!!.invokeWithArguments(*arguments)
                if (callSite !is CallSite) {
                    throw ClassCastException()
                }
                // The call site's target must match the requested type exactly.
                if (callSite.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }
                callSite
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        /**
         * Only the first cell stored for a slot is kept; a racing caller's cell is dropped, and
         * every caller gets back whatever the slot holds.
         */
        @JvmStatic
        internal fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkageCell =
            cells.compareAndSet(cell, null, BootstrapLinkageCell(value, error)).let { cells[cell] }

        @JvmStatic
        internal fun failure(thrown: ReflectiveOperationException): LinkageError {
            // A cause that is already a LinkageError is returned unchanged, without a cause added.
            if (thrown.cause is LinkageError) {
                return thrown.cause as LinkageError
            }

            var linkageError: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                linkageError = IllegalAccessError(thrown.message)
            }

            if (thrown is NoSuchMethodException) {
                linkageError = NoSuchMethodError(thrown.message)
            }

            if (thrown is NoSuchFieldException) {
                linkageError = NoSuchFieldError(thrown.message)
            }

            // Keeps the deeper cause when there is one, otherwise the reflective exception itself.
            linkageError.initCause(if (thrown.cause != null) thrown.cause else thrown)
            return linkageError
        }
    }

    fun get(): Any? {
        // A cached failure is rethrown on every call, so one failed resolution fails the same way
        // each time.
        if (error != null) {
            throw error
        }
        return value
    }
}
