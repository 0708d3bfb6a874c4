package com.zenmerex.app.core.movies

import com.zenmerex.app.core.net.ErrorText
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Лента карточек: каталог (из [MovieCatalog]) или разбираемая стопка. */
class MovieDeck(
    private val store: MovieStore,
    private val catalog: MovieCatalog,
    val mode: Mode,
    private val scope: CoroutineScope,
    val filter: MovieFilter = MovieFilter(),
    inherit: MovieDeck? = null,
) {
    enum class Mode { New, Unsure }

    /** Фильм в ленте: свежий из каталога либо уже сохранённый. */
    data class Card(val film: FoundMovie, val existing: MovieItem? = null) {
        val key: String get() = existing?.id ?: film.wikidata?.let { "wd:$it" } ?: MovieImport.stableId(film)

        /** Ключ для разбора: по Викиданным, если они есть, иначе [key]. */
        val passKey: String get() = film.wikidata?.let { "wd:$it" } ?: key

        /** Все ключи карточки для проверки видимости: разбор мог сохраниться под любым из них. */
        val passKeys: List<String> get() = listOfNotNull(passKey, existing?.id, key).distinct()

        /** Пересматривается: уже помечен просмотренным. */
        val again: Boolean get() = existing?.marked?.seen == true
    }

    data class State(
        val cards: List<Card> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
        val ended: Boolean = false,
        val canUndo: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    private val history = ArrayList<Done>()
    private val seen = HashSet<String>()
    private val fillLock = Mutex()
    private var page = 1
    private var job: Job? = null

    /** Кандидаты на напоминание: смотренное более [AGAIN_YEARS] лет назад, старые вперёд. */
    private val reminders: ArrayDeque<MovieItem> by lazy {
        val now = LocalDate.now()
        store.items.value.values.map { it.item }
            .filter { !it.unmarked && it.state == MovieStatus.Watched }
            .filter { m -> m.watched?.let { runCatching { LocalDate.parse(it).plusYears(AGAIN_YEARS).isBefore(now) }.getOrDefault(false) } == true }
            .sortedBy { it.watched }
            .let { ArrayDeque(it) }
    }

    /** Сколько карточек прошло с последнего напоминания. */
    private var pending = 0

    /** Одна разметка в журнале для undo. */
    private class Done(
        val card: Card,
        val result: Deferred<MovieStore.Answered?>?,
        /** Ключ разбора, если карточка ушла в разбор, и прежний разбор для отката. */
        val passed: String? = null,
        val was: MoviePass? = null,
    )

    init {
        // Журнал undo и разобранное наследуются от прежней колоды.
        if (inherit != null) {
            history.addAll(inherit.history)
            seen.addAll(inherit.seen)
            // Cards start empty; `fill()` or the Unsure pile supplies them.
            _state.value = State(canUndo = history.isNotEmpty())
        }
        if (mode == Mode.Unsure) {
            // Стопка «Не знаю» конечна: весь сохранённый список, старые вперёд; скрытое разбором не показывается.
            val pile = store.items.value.values
                .map { it.item }
                .filter { it.marked == MovieStatus.Unsure }
                .sortedBy { it.createdAt }
            _state.value = State(
                cards = pile.map { Card(described(it, catalog), existing = it) }.filter { !store.hidden(it.passKeys) },
                ended = true,
                canUndo = history.isNotEmpty(),
            )
        } else {
            fill()
        }
    }

    /** Догружает страницы каталога, пока в ленте не наберётся запас карточек. */
    fun fill() {
        if (mode != Mode.New || _state.value.ended) return
        // A running job makes this a no-op; `fillLock` still serializes any job that was started
        // regardless.
        if (job?.isActive == true) return
        job = scope.launch {
            fillLock.withLock {
                _state.update { it.copy(loading = true, error = null) }
                try {
                    var fetches = 0
                    // Stops at DEPTH cards or after PAGES fetches, whichever comes first. A run of
                    // pages that are fully filtered out therefore costs at most 12 requests per
                    // call. The next `fill()` resumes from the current `page`.
                    while (_state.value.cards.size < DEPTH && fetches++ < PAGES) {
                        // `page` advances only when the call returns. A failed fetch retries the
                        // same page next time.
                        val found = catalog.page(page, filter).also { page++ }
                        // An empty page is read as the end of the catalog, and `fill()` becomes a
                        // no-op from then on.
                        if (found.isEmpty()) {
                            _state.update { it.copy(ended = true) }
                            break
                        }
                        val fresh = withReminders(fresh(found))
                        // Compares against the cards already in the state at the moment of the
                        // update, so overlapping pages add no duplicate keys.
                        _state.update { s -> s.copy(cards = s.cards + fresh.filter { c -> s.cards.none { it.key == c.key } }) }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the job stops instead of reporting an error.
                    throw e
                } catch (e: Throwable) {
                    _state.update { it.copy(error = why(e)) }
                } finally {
                    // Runs on success, error and cancellation, so `loading` never stays true.
                    _state.update { it.copy(loading = false) }
                }
            }
        }
    }

    /** Карточки для [found] из каталога, оставляя только ещё не разобранное. */
    private fun fresh(found: List<FoundMovie>): List<Card> {
        val items = store.items.value.values.map { it.item }
        val index = MovieIndex(items)
        return found.mapNotNull { f ->
            val existing = index.find(f)
            val c = Card(f, existing)
            val show = if (existing != null && !existing.unmarked) {
                when {
                    // Пропущенный раньше — по своему разбору
                    existing.state == MovieStatus.Skip -> !store.hidden(c.passKeys, filter.chosen, existing)
                    // Уже смотренный — только если лента не ограничена непросмотренным
                    existing.state.seen && !filter.onlyUnseen -> !store.hidden(c.passKeys, filter.chosen)
                    else -> false
                }
            } else {
                !store.hidden(c.passKeys, filter.chosen)
            }
            // `seen` holds the keys answered in this deck or its predecessors, so an answered card
            // is not shown again until it is undone.
            c.takeIf { show && it.key !in seen }
        }
    }

    /** Подмешивает напоминание о давно просмотренном фильме после каждых [REMIND_EVERY] карточек,
     *  если лента только из непросмотренного. */
    private fun withReminders(cards: List<Card>): List<Card> {
        if (!filter.onlyUnseen) return cards
        val out = ArrayList<Card>(cards.size + 1)
        for (c in cards) {
            out += c
            pending += 1
            // `pending` carries across pages. After the 15th card it is reset only when a reminder
            // is actually added. With the deque exhausted it stays at 15 or more and costs
            // nothing.
            if (pending >= REMIND_EVERY) {
                while (reminders.isNotEmpty()) {
                    val m = reminders.removeFirst()
                    val card = Card(described(m, catalog), m)
                    if (card.key !in seen && !store.reminded(card.passKeys) && filter.matches(card.film)) {
                        out += card
                        pending = 0
                        break
                    }
                }
            }
        }
        return out
    }

    /** Разметка первой карточки ленты, если её ключ — [key].
     *  [explicit] — для уже просмотренной карточки статус сохраняется как есть. */
    fun answer(key: String, status: MovieStatus, explicit: Boolean = false) {
        // Only the head card can be answered. A stale key from an earlier screen is ignored.
        val card = _state.value.cards.firstOrNull()?.takeIf { it.key == key } ?: return
        // A record already marked Skip without a stored pass gets a pass built from its
        // `updatedAt`. Undo can then restore it.
        val was = store.passOf(card.passKeys) ?: card.existing?.takeIf { it.marked == MovieStatus.Skip }
            ?.let { MoviePass(card.passKey, it.updatedAt, it.updatedAt, 2) }
        val done = when {
            card.again && explicit -> Done(card, store.answerSoon(card.film, status, card.existing?.id))
            // Просмотренное: «хочу» — пересмотр, остальное — в разбор
            card.again -> if (status == MovieStatus.Want || status == MovieStatus.Rewatch) {
                Done(card, store.answerSoon(card.film, MovieStatus.Rewatch, card.existing?.id))
            } else {
                store.passSoon(card.passKey, was)
                Done(card, null, passed = card.passKey, was = was)
            }
            // Пропуск — в разбор; запись сохраняется, только если разбор уже был, а запись не пропущена
            status == MovieStatus.Skip -> {
                store.passSoon(card.passKey, was)
                // A skip writes the record only when an earlier pass existed and the record is not
                // already Skip. Otherwise only the pass is saved.
                val listed = was != null && card.existing?.marked != MovieStatus.Skip
                Done(card, if (listed) store.answerSoon(card.film, status, card.existing?.id) else null, passed = card.passKey, was = was)
            }
            else -> Done(card, store.answerSoon(card.film, status, card.existing?.id))
        }
        history += done
        seen += card.key
        // Dropping the head and then calling `fill()` keeps the stock near DEPTH.
        _state.update { s -> s.copy(cards = s.cards.drop(1), canUndo = true) }
        fill()
    }

    /** Отмена последней разметки: возвращает карточку на место. */
    fun undo() {
        val done = history.removeLastOrNull() ?: return
        done.result?.let { store.undoSoon(it) }
        done.passed?.let { store.unpassSoon(it, done.was) }
        // Cleared so the restored card is not filtered out by a later `fill()`.
        seen -= done.card.key
        // The card goes back to the front, ahead of anything loaded since it was answered.
        _state.update { it.copy(cards = listOf(done.card) + it.cards, canUndo = history.isNotEmpty()) }
    }

    private fun why(e: Throwable): String = ErrorText.of(e, "Каталог фильмов не ответил")

    companion object {
        /** Сколько карточек держать впереди. */
        const val DEPTH = 8
        /** Лимит страниц каталога за один добор. */
        const val PAGES = 12
        /** Через сколько лет после просмотра фильм попадает в напоминания. */
        const val AGAIN_YEARS = 3L
        /** Каждые столько новых карточек подмешивается одно напоминание. */
        const val REMIND_EVERY = 15
        /** 180 дней в миллисекундах. */
        const val REMIND_MS = 180L * 24 * 60 * 60 * 1000

        /** [FoundMovie] из уже сохранённого фильма. */
        fun found(m: MovieItem): FoundMovie = FoundMovie(
            title = m.title, original = m.original, year = m.year, watched = m.watched, rating = m.rating,
            note = m.note, director = m.director, cast = m.cast, kinopoiskId = m.kinopoiskId,
            status = m.status, wikidata = m.wikidata, imdbId = m.imdbId, genres = m.genres,
        )

        /** [found], дополненный данными из каталога. */
        fun described(m: MovieItem, catalog: MovieCatalog?): FoundMovie {
            val live = found(m)
            // With no catalog or no match, only the stored data is used.
            val c = catalog?.match(m) ?: return live
            // Stored values win over catalog ones. Fields the stored film lacks, such as `studio`
            // and `fame`, always come from the catalog match.
            return live.copy(
                original = live.original ?: c.original, year = live.year ?: c.year,
                director = live.director ?: c.director, cast = live.cast ?: c.cast,
                kinopoiskId = live.kinopoiskId ?: c.kinopoiskId, wikidata = live.wikidata ?: c.wikidata,
                imdbId = live.imdbId ?: c.imdbId, genres = live.genres ?: c.genres, studio = c.studio,
                ruWiki = c.ruWiki, enWiki = c.enWiki, critics = c.critics, studios = c.studios, fame = c.fame,
            )
        }
    }
}
