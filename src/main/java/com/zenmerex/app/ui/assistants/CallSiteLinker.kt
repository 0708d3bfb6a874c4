/*
 * Links call sites and constants from bootstrap method handles and stores each outcome, a value or
 * a LinkageError, in a fixed array of cells. Callers read a cell, link on a miss through site or
 * constant, store the outcome with keep and read it back with get.
 */
package com.zenmerex.app.ui.assistants

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Holds a linked value or the linkage error that occurred while linking it.
internal class CallSiteLinker(val value: Any?, val error: LinkageError?) {

    /**
     * A cell that failed to link throws its stored error here on every read.
     */
    fun get(): Any? {
        if (error != null) {
            throw error
        }
        return this.value
    }

    companion object {

        val cells = AtomicReferenceArray<CallSiteLinker?>(2)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
            // Only the first holder stored in a cell is kept, and a thread that loses the race
            // gets the winner's holder back, so all callers share one outcome.
            cells.compareAndSet(cell, null, CallSiteLinker(value, error))
            return cells.get(cell)!!
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                val made = bootstrap.invokeWithArguments(*arguments)
                if (made !is CallSite) {
                    throw ClassCastException()
                }
                // arguments[2] is the requested MethodType, and the returned site's target must
                // have exactly that type.
                if (made.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }
                return made
            } catch (error: Error) {
                throw error
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            return try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) !== MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // Converts the bootstrap result to the class given as arguments[2], and a result
                // of another type fails here and is wrapped.
                MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
        }

        fun failure(exception: ReflectiveOperationException): LinkageError? {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default.
            if (exception.cause != null && exception.cause is LinkageError) {
                return exception.cause as LinkageError
            }
            var error: LinkageError? = IncompatibleClassChangeError(exception.message)
            if (exception is IllegalAccessException) {
                error = IllegalAccessError(exception.message)
            }
            if (exception is NoSuchMethodException) {
                error = NoSuchMethodError(exception.message)
            }
            if (exception is NoSuchFieldException) {
                error = NoSuchFieldError(exception.message)
            }
            error!!.initCause(if (exception.cause != null) exception.cause else exception)
            return error
        }

        // Rethrows the given throwable unchanged.
        fun pass(exception: Throwable): RuntimeException {
            throw exception
        }
    }
}
