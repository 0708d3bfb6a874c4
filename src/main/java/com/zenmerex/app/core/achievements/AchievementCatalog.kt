/*
 * Defines the app's fixed set of achievements as one list and indexes it by id for lookup. Each
 * entry is built positionally from an id, section, title, description, rarity, icon name and a key
 * string such as games.won.chess. Entries with a threshold also pass a target count and three
 * Russian word forms for that count. Most entries also name an app place. The list is built when
 * the object is first used, then the id map is derived from it. After that, callers go through
 * of(id) or read all directly.
 */
package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.games.tables.TableRules

/** Каталог достижений. */
object AchievementCatalog {

    /**
     * Russian nouns change form by count, for example 1 победа, 3 победы, 5 побед. The triple
     * holds those three forms in that order. Only streak-5 uses this shared value. Every other
     * counted entry spells out its own triple inline.
     */
    private val WINS = Triple("победа", "победы", "побед")

    /**
     * Order here is the declaration order that readers of all receive, grouped by section. Ids
     * must stay unique because byId keeps only one entry per id. Entries that pass place as a
     * named argument skip the count and word forms, leaving those to the constructor's defaults.
     * The twenty-one descriptions interpolate TableRules.Kind.TwentyOne.played once, when the
     * object initializes, so the text is fixed afterward. Every Secret entry here passes no place
     * argument.
     */
    val all: List<Achievement> = listOf(
        // Игры
        Achievement(
            "checkers-win", AchievementSection.Games, "Нейросеть, сдавайся!",
            "Обыграть ассистента в шашки", AchievementRarity.Rare, "@draught",
            "games.won.draughts", place = AchievementPlace.Games,
        ),
        Achievement(
            "first-game", AchievementSection.Games, "Первый ход",
            "Сыграть первую партию с ассистентом", AchievementRarity.Common, "chess_pawn",
            "games.finished", place = AchievementPlace.Games,
        ),
        Achievement(
            "streak-5", AchievementSection.Games, "В ударе",
            "Выиграть 5 партий подряд", AchievementRarity.Common, "rocket_launch",
            "games.won.streak", 5, WINS, AchievementPlace.Games,
        ),
        Achievement(
            "chess-win", AchievementSection.Games, "Мат нейросети",
            "Обыграть ассистента в шахматы", AchievementRarity.Rare, "chess_king",
            "games.won.chess", place = AchievementPlace.Games,
        ),
        Achievement(
            "beat-strong", AchievementSection.Games, "Давид и Голиаф",
            "Обыграть ассистента на сильной модели — Opus или GPT",
            AchievementRarity.Rare, "swords",
            "games.won.strong", place = AchievementPlace.Games,
        ),
        Achievement(
            "revenge", AchievementSection.Games, "Реванш",
            "Обыграть ассистента, который выиграл у вас прошлую партию",
            AchievementRarity.Common, "replay",
            "games.revenge", place = AchievementPlace.Games,
        ),
        Achievement(
            "rout", AchievementSection.Games, "Разгром",
            "Выиграть в шашки, сохранив 10 шашек из 12",
            AchievementRarity.Rare, "bolt",
            "games.rout", place = AchievementPlace.Games,
        ),
        Achievement(
            "white-flag", AchievementSection.Games, "Белый флаг",
            "Ассистент сдался сам", AchievementRarity.Secret, "flag",
            "games.resigned",
        ),
        Achievement(
            "twentyone-win", AchievementSection.Games, "Двадцать!",
            "Выиграть у ассистента матч ${TableRules.Kind.TwentyOne.played}",
            AchievementRarity.Common, "playing_cards",
            "games.won.twentyone", place = AchievementPlace.Games,
        ),
        Achievement(
            "twentyone-dry", AchievementSection.Games, "Всухую",
            "Выиграть матч ${TableRules.Kind.TwentyOne.played} со счётом 3:0",
            AchievementRarity.Rare, "workspace_premium",
            "games.twentyone.dry", place = AchievementPlace.Games,
        ),
        Achievement(
            "twentyone-comeback", AchievementSection.Games, "Камбэк",
            "Выиграть матч ${TableRules.Kind.TwentyOne.played}, проигрывая 0:2",
            AchievementRarity.Secret, "trending_up",
            "games.twentyone.comeback",
        ),
        Achievement(
            "durak-win", AchievementSection.Games, "Сам не дурак",
            "Выиграть в дурака у ассистента", AchievementRarity.Common, "style",
            "games.won.durak", place = AchievementPlace.Games,
        ),
        Achievement(
            "durak-transfer", AchievementSection.Games, "Переводчик",
            "Выиграть в переводного дурака", AchievementRarity.Common, "swap_horiz",
            "games.won.transfer", place = AchievementPlace.Games,
        ),
        Achievement(
            "durak-big", AchievementSection.Games, "Шумная компания",
            "Доиграть партию в дурака за столом на четверых и больше",
            AchievementRarity.Rare, "groups",
            "games.durak.big", place = AchievementPlace.Games,
        ),
        Achievement(
            "durak-epaulets", AchievementSection.Games, "Погоны",
            "Выйти шестёрками и оставить ассистента в дураках",
            AchievementRarity.Secret, "military_tech",
            "games.durak.epaulets",
        ),
        // Люди и помощники
        Achievement(
            "first-assistant", AchievementSection.People, "Знакомство",
            "Завести первого ассистента", AchievementRarity.Common, "auto_awesome",
            "assistants", place = AchievementPlace.Assistants,
        ),
        Achievement(
            "first-group", AchievementSection.People, "Своя компания",
            "Собрать первую группу", AchievementRarity.Common, "groups",
            "groups", place = AchievementPlace.People,
        ),
        Achievement(
            "voice", AchievementSection.People, "Голос в голос",
            "Первый живой разговор голосом", AchievementRarity.Common, "graphic_eq",
            "talks", place = AchievementPlace.Assistants,
        ),
        Achievement(
            "screen", AchievementSection.People, "Смотри сюда",
            "Ассистент впервые увидел ваш экран", AchievementRarity.Secret, "visibility",
            "screens",
        ),
        Achievement(
            "month", AchievementSection.People, "Месяц вместе",
            "30 дней с ассистентом", AchievementRarity.Common, "calendar_month",
            "assistants.days", 30,
            Triple("день", "дня", "дней"), AchievementPlace.Assistants,
        ),
        // Кино
        Achievement(
            "movies-100", AchievementSection.Movies, "Киноман",
            "Оценить 100 фильмов", AchievementRarity.Rare, "movie",
            "movies.rated", 100,
            Triple("фильм", "фильма", "фильмов"), AchievementPlace.Movies,
        ),
        // Помодоро
        Achievement(
            "pomodoro-10", AchievementSection.Pomodoro, "Грядка помидоров",
            "10 помидоров за работой", AchievementRarity.Common, "nutrition",
            "pomodoros", 10, Triple("помидор", "помидора", "помидоров"),
        ),
        // Планы
        Achievement(
            "first-done", AchievementSection.Plans, "Сделано!",
            "Отметить первое дело в «Планах»", AchievementRarity.Common, "task_alt",
            "plans.done", place = AchievementPlace.Plans,
        ),
        // Память
        Achievement(
            "first-memory", AchievementSection.Memory, "Первое воспоминание",
            "Ассистент сохранил первое воспоминание", AchievementRarity.Common, "neurology",
            "memories", place = AchievementPlace.Memory,
        ),
        // Приложение
        Achievement(
            "days-7", AchievementSection.App, "Неделя подряд",
            "7 дней подряд в ZenmeRex", AchievementRarity.Common, "local_fire_department",
            "days.streak", 7,
            Triple("день", "дня", "дней"),
        ),
    )

    /**
     * Object properties initialize in declaration order, so this line must stay below all. Moved
     * above it, all would still be unset when associateBy runs. If two entries shared an id,
     * associateBy would keep the later one and the earlier one would be unreachable through of.
     */
    private val byId = all.associateBy { it.id }

    /**
     * Lookup is an exact, case-sensitive map read and returns null for any id not in the list. For
     * example, of("rout") yields the checkers rout entry, while of("Rout") or of("") yields null.
     */
    fun of(id: String): Achievement? = byId[id]
}
