package com.zenmerex.app.ui.chat

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// A private call-site linkage cell that caches a bootstrap result per slot
// and builds call sites and constants from method handles.
private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    /**
     * A stored error is rethrown on every call, so a failed link keeps failing the same way.
     */
    fun get(): Any? = error?.let { throw it } ?: value

    companion object {
        val cells = AtomicReferenceArray<CallSiteLinkage?>(2)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
            // Only the first result stored in a slot is kept, so racing callers all get the same
            // cell.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            val made = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) {
                throw ClassCastException()
            }
            // arguments[2] is the expected call-site type, and the target must match it exactly.
            if (made.target.type() != arguments[2]) {
                throw WrongMethodTypeException()
            }
            made
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
            ) {
                throw BootstrapMethodError()
            }
            // Casting through identity rejects a result that is not of the requested class
            // arguments[2].
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // A LinkageError cause is returned as it is.
            if (cause is LinkageError) {
                return cause
            }
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            error.initCause(cause ?: thrown)
            return error
        }

        // Rethrows any throwable without wrapping it.
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            // The cast is erased, so checked throwables escape undeclared. The return type lets
            // callers write "throw pass(t)".
            throw thrown as T
        }
    }
}
