package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.AppText
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

@Composable
private fun tableMenuItemText(label: String) {
    AppText(text = label)
}

// Closes the menu before running the chosen action.
private fun tableMenuItemClick(action: () -> Unit, openState: MutableState<Boolean>) {
    openState.value = false
    action()
}

@Composable
private fun tableMenuPageItemText(label: String) {
    AppText(text = label)
}

/**
 * Changes page but leaves the menu open.
 */
private fun tableMenuPageItemClick(to: MenuPage, pageState: MutableState<MenuPage>) {
    pageState.value = to
}

@Composable
private fun tableMenuBackText(label: String) {
    AppText(
        text = label,
        fontWeight = FontWeight.SemiBold,
    )
}

// Caches a linked value or the error raised while linking it, one per cell.
private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        // A failed link is cached, so every later call throws the same error rather than retrying.
        error?.let { throw it }
        return value
    }

    companion object {
        /**
         * Cell 0 holds the type-switch call site and cell 1 the bootstrap handle.
         */
        val cells = AtomicReferenceArray<CallSiteLinkage?>(2)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // Only the first writer wins, so racing threads all read back the same value or the
            // same error.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells[cell]!!
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            val made = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) throw ClassCastException()
            // arguments[2] is the expected call-site type; a target of any other type is rejected.
            if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
            made
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                throw BootstrapMethodError()
            }
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // A cause that is already a LinkageError is returned as is; otherwise the matching
            // LinkageError carries the original cause.
            if (cause is LinkageError) return cause
            val error = when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }
            return error.also { it.initCause(cause ?: thrown) }
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
    }
}

// Type switch over FieldPart.Text and FieldPart.Table, linked on first use.
private fun typeSwitchSite(subject: Any?, restart: Int): Int {
    // Returns the index of the first label at or after restart that matches: 0 for Text, 1 for
    // Table, 2 for neither, -1 for null.
    val linked = CallSiteLinkage.cells[0] ?: try {
        CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), FieldPart.Text::class.java, FieldPart.Table::class.java), null)
    } catch (error: LinkageError) {
        CallSiteLinkage.keep(0, null, error)
    }
    // invokeExact needs the exact (Object, int)int type, so subject stays Any? and the result is
    // cast to Int.
    try { return (linked.get() as CallSite).target.invokeExact(subject, restart) as Int } catch (thrown: Throwable) { throw CallSiteLinkage.pass<Throwable>(thrown) }
}

private fun bootstrapHandle(): MethodHandle {
    val linked = CallSiteLinkage.cells[1] ?: try {
        CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
    } catch (error: LinkageError) {
        CallSiteLinkage.keep(1, null, error)
    }
    return linked.get() as MethodHandle
}

/**
 * Matches the (Lookup, String, MethodType, Object...) signature of SwitchBootstraps.typeSwitch.
 */
private fun bootstrapType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java),
)

private fun typeSwitchType(): MethodType = MethodType.methodType(
    Int::class.javaPrimitiveType!!,
    arrayOf(Any::class.java, Int::class.javaPrimitiveType!!),
)
