package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.TableCard
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

// Felt content of a past table game's thumbnail: one card tilted by -6 degrees,
// a "+3" side card for twenty-one tables and an ace of spades otherwise.
@Composable
private fun BoxScope.PastThumbContent(g: Going) {
    // Only table games are accepted; any other Going fails this cast.
    val face = when ((g as Going.Table).v.kind) {
        TableRules.Kind.TwentyOne -> CardFace.Side("+3", DeckArt.night)
        else -> CardFace.Play("AS", DeckArt.classic)
    }
    TableCard(face, 22.dp, Modifier.graphicsLayer { rotationZ = -6f })
}

// Semantics blocks of the past game row and the score row; they set no properties.
private fun SemanticsPropertyReceiver.pastGameRowSemantics() {}

private fun SemanticsPropertyReceiver.scoreRowSemantics() {}

// Links the type switches over Going.Board and Going.Table through
// SwitchBootstraps.typeSwitch, caching each call site or its linkage error per cell.
private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        val failure = error
        // A cached linkage error is rethrown on every call, so a failed link is never retried.
        if (failure != null) throw failure
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<CallSiteLinkage?>(5)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // Only the first result stored in a cell is kept, so threads racing to link all read
            // the same winner and any later result is dropped.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return checkNotNull(cells.get(cell))
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                val made = bootstrap.invokeWithArguments(*arguments)
                if (made !is CallSite) throw ClassCastException()
                // The call site must have exactly the requested call type, arguments[2]; otherwise
                // linking fails as a BootstrapMethodError.
                if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                return made
            } catch (e: Error) {
                throw e
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                if (
                    bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // The bootstrap result is converted to the class given as arguments[2].
                return MethodHandles.identity(arguments[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (e: Error) {
                throw e
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // A LinkageError cause is returned as it is; otherwise the reflective failure maps to
            // the matching error, for example NoSuchMethodException to NoSuchMethodError.
            if (cause is LinkageError) return cause
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
            if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
            if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
            error.initCause(cause ?: thrown)
            return error
        }

        /**
         * The unchecked cast lets checked throwables be rethrown unwrapped; the return type lets
         * callers write throw.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
    }
}

/**
 * Returns the index of the first label at or after restart that matches selector: 0 for Board, 1
 * for Table, 2 for no match, -1 for a null selector.
 */
private fun goingTypeSwitch0(selector: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells.get(0) ?: try {
        CallSiteLinkage.keep(
            0,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(0, null, e)
    }
    try {
        // invokeExact needs the exact (Object, int)int type from typeSwitchType.
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

private fun typeSwitchBootstrap(): MethodHandle {
    // Cell 1 holds the bootstrap handle shared by all four switches, so it is looked up only once.
    val linked = CallSiteLinkage.cells.get(1) ?: try {
        CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
    } catch (e: ReflectiveOperationException) {
        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e))
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(1, null, e)
    }
    return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType {
    // This must match SwitchBootstraps.typeSwitch exactly; any other type makes findStatic fail
    // with NoSuchMethodError.
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
}

private fun typeSwitchType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Integer.TYPE)
    return MethodType.methodType(Integer.TYPE, parameters)
}

/**
 * Same as goingTypeSwitch0, but it caches its own call site in cell 2.
 */
private fun goingTypeSwitch1(selector: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells.get(2) ?: try {
        CallSiteLinkage.keep(
            2,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(2, null, e)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

private fun goingTypeSwitch2(selector: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells.get(3) ?: try {
        CallSiteLinkage.keep(
            3,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(3, null, e)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

private fun goingTypeSwitch3(selector: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells.get(4) ?: try {
        CallSiteLinkage.keep(
            4,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(4, null, e)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}
