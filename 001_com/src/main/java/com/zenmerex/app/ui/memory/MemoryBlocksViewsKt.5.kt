package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.CoroutineScope
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Caches the result of linking a call site or constant per cell, including a linkage failure.
private class Linkage(value: Any?, error: LinkageError?) {

    private val value = value

    private val error = error

    fun get(): Any? {
        // A stored failure is thrown again on every get(), as the same error instance.
        if (error != null) throw error
        return value
    }

    companion object {
        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage? {
            // Only the first Linkage stored in a cell is kept; later callers get that same one
            // back, so concurrent linkers all see one result, failure included.
            cells.compareAndSet(cell, null, Linkage(value, error))
            return cells.get(cell)
        }

        fun site(
            bootstrap: MethodHandle?,
            vararg arguments: Any?
        ): Any {
            try {
                val made = bootstrap!!.invokeWithArguments(*arguments)
                if (made is CallSite) {
                    // arguments[2] is the expected method type; the call site target must match it
                    // exactly.
                    if (made.target.type() == arguments[2]) {
                        return made
                    }
                    throw WrongMethodTypeException()
                }
                throw ClassCastException()
            } catch (error: Throwable) {
                // Errors pass through as they are; any other throwable, including the type and
                // cast checks above, becomes a BootstrapMethodError.
                throw if (error is Error) error else BootstrapMethodError(error)
            }
        }

        fun constant(
            bootstrap: MethodHandle?,
            vararg arguments: Any?
        ): Any? {
            try {
                // The bootstrap must take at least two parameters, with a MethodHandles.Lookup
                // first.
                if (
                    bootstrap!!.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // The identity handle on the class in arguments[2] checks the bootstrap result
                // against that type; a mismatch is wrapped below.
                return MethodHandles.identity(arguments[2] as Class<*>)
                    .invokeWithArguments(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Throwable) {
                throw if (error is Error) error else BootstrapMethodError(error)
            }
        }

        /**
         * Always throws; the declared return type lets a caller write throw pass(e).
         */
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown
        }

        /**
         * A LinkageError cause is returned unchanged; otherwise the most specific mapping applies,
         * and IncompatibleClassChangeError covers every other reflective failure.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            if (thrown.cause is LinkageError) {
                return thrown.cause as LinkageError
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
            // The new error's cause is the original cause if there is one, else the reflective
            // exception itself.
            error.initCause(if (thrown.cause != null) thrown.cause else thrown)
            return error
        }

        /**
         * Two cells, so a cell index must be 0 or 1.
         */
        private val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray<Linkage?>(2)
    }
}

// Содержимое листа страницы блоков памяти: кто читает блок, области или обзор видимости.
@Composable
private fun MemoryBlocksSheetContent(
    what: String,
    b: MemoryBlocks.Block,
    all: List<MemoryBlocks.Block>,
    scope: kotlinx.coroutines.CoroutineScope,
    client: HappierClient,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    error: MutableState<String>,
    sheet: MutableState<String?>,
    editing: MutableState<MemoryBlocks.Block?>,
    opening: MutableState<Boolean>,
    sheetScope: ColumnScope,
) {
    Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Короткий пояснительный лид, на русском.
            AppText(
                text =
                    when (what) {
                        "readers" -> "Кто читает «${b.title}»"
                        "areas" -> "Ваши области"
                        else -> "Что видит каждый"
                    },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 4.dp),
            )

            // Any value other than "readers" or "areas" shows the visibility overview.
            when (what) {
                "readers" -> Group(null, "Все ассистенты подключаются сами — выключите, если кому-то не нужно.") {
                    readersContent(all, b, scope, client, busy, round, error, this)
                }
                "areas" -> Group(null, "Своя область — например, «Домашнее» или «Студия»; новые воспоминания попадают в неё сами.") {
                    areasContent(b, sheet, editing, busy, this)
                }
                else -> Group(null, "Ассистент видит воспоминание, если открыты все его темы или оно в открытой ему вашей области. Здоровье, деньги, отношения и где вы — закрыты, пока вы их не откроете: воспоминание с такой закрытой темой не видно никогда.") {
                    overviewContent(all, b, opening, this)
                }
            }

            // Ошибка, если есть.
            errorText(error)?.let { Notice(text = it, error = true) }
        }
}

/**
 * Returns null when the id is not among the known machines.
 */
private fun computerHost(client: HappierClient, id: String): String? {
    // Имя хоста компьютера по его id, если компьютер известен.
    return (client.machines

            .value

            .get(id)

)?.host
}
