/*
 * Builds a fixed demo list of plan items and writes a list of items into a client's plan store.
 * The items method stamps each entry with a timestamp that steps back an hour per position, and
 * builds event times in the given zone. The seed method turns each item into a key-value row with
 * a sealed JSON value, and sends every row in one applyChanges call.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Демонстрационные записи для «Заметок» и их запись в хранилище планов ([PlanStore]).
 */
public object NotesDemo {

    /** Стартовые записи к моменту [now] в зоне [zone]; [today] — день, от которого считаем даты. */
    public fun items(today: LocalDate, zone: ZoneId, now: Long): List<PlanItem> {
        // The counter starts at now and drops after each item is built, so with eleven items the
        // first gets now and the last gets now minus 10 hours (36,000,000 ms).
        var t = now
        // createdAt and updatedAt both take the same counter value, and tz is set only when at is
        // non-null, so undated notes and tasks carry no zone.
        fun newItem(
            id: String, type: PlanType, title: String, text: String? = null,
            at: String? = null, end: String? = null, pinned: Boolean = false,
        ): PlanItem = PlanItem(
            id = id, type = type, title = title, text = text,
            at = at,
            end = end,
            tz = if (at != null) zone.id else null,
            createdAt = t, updatedAt = t, by = "app",
            pinned = pinned,
        ).also { t -= 3_600_000L } // каждая следующая запись на час старше

        // Время события строим через PlanWhen в зоне [zone].
        fun eventTime(offsetDays: Int, hour: Int) =
            PlanWhen.write(today.plusDays(offsetDays.toLong()), LocalTime.of(hour, 0), zone)

        // List order sets each item's age. The task due tomorrow stores only the ISO date from
        // LocalDate.toString, yet still gets tz because at is non-null.
        return listOf(
            newItem("demo-wifi", PlanType.Note, "Пароль от Wi-Fi гостей",
                "Сеть Дача-5G, пароль на холодильнике", pinned = true),
            newItem("demo-gifts", PlanType.Note, "Идеи подарков маме", "Книги, тёплый плед, чай"),
            newItem("demo-trip", PlanType.Note, "Список в поездку", "Паспорт, зарядка, лекарства"),
            newItem("demo-soup", PlanType.Note, "Рецепт борща от бабушки",
                "Свёкла, капуста, морковь — тушить отдельно"),
            newItem("demo-doctor", PlanType.Note, "Что спросить у врача"),
            newItem("demo-shelf", PlanType.Task, "Разобрать антресоль"),
            newItem("demo-dentist", PlanType.Task, "Записаться к стоматологу"),
            newItem("demo-bulbs", PlanType.Task, "Купить лампочки"),
            newItem("demo-standup", PlanType.Event, "Планёрка", at = eventTime(0, 10),
                end = eventTime(0, 11)),
            newItem("demo-internet", PlanType.Task, "Оплатить интернет",
                at = today.plusDays(1).toString()),
            newItem("demo-ivan", PlanType.Event, "Встреча с Иваном", at = eventTime(2, 12),
                end = eventTime(2, 13)),
        )
    }

    /** Записывает [items] в хранилище планов клиента, запечатав каждую запись ключом машины. */
    public fun seed(client: HappierClient, items: List<PlanItem>) {
        // The third KvRow argument is the 1-based position i + 1L, so the first item gets 1 and
        // the eleventh gets 11. Keys come from PlanStore.key on each id. An empty list still makes
        // one applyChanges call, with no rows.
        client.plans.applyChanges(items.mapIndexed { i, it ->
            KvRow(PlanStore.key(it.id),
                AccountScoped.seal(it.toJson(), client.creds.machineKey, 72), i + 1L)
        })
    }
}
