package com.zenmerex.app.ui.people

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.people.PeopleSearch

/**
 * Состояние поиска по сообщениям чатов: найденные совпадения, строка запроса и глубина окна.
 */
@Stable
class MessageSearch {
    /** Найденные совпадения для строки запроса [of]. */
    var hits by mutableStateOf<List<PeopleSearch.Hit>>(emptyList())
    /** Строка запроса, к которой относятся [hits]. */
    var of by mutableStateOf("")
    /** За загруженным окном могут быть ещё совпадения. */
    var more: Boolean by mutableStateOf(false)

    /** Сколько совпадений запрашивать; растёт шагами по [PAGE]. */
    internal var limit by mutableIntStateOf(PAGE)
    /** Счётчик попыток: каждый «повторить» запускает запрос снова, из-за смены значения. */
    internal var round by mutableIntStateOf(0)

    /** Расширить окно на [PAGE], если есть ещё совпадения. */
    fun loadMore() {
        // Does nothing while more is false, so presses after the last page keep limit as it is;
        // otherwise the window grows 30, 60, 90 and is never shrunk here.
        if (more) limit += PAGE
    }

    /** Повторить попытку с тем же запросом. */
    fun retry() {
        // Changes only round, never limit or the query.
        round++
    }

    companion object {
        /** Первое окно и каждый следующий шаг, на который раздвигает себя кнопка «ещё». */
        const val PAGE = 30
        /** Минимальная длина запроса. */
        const val MIN_QUERY = 2
    }
}
