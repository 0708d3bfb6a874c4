/*
 * Builds a fixed set of sample notes, tasks and events relative to a given day, zone and clock
 * value, and writes such a list into a client's plan store. items gives entries timestamps that
 * step back from now, and records the zone id only where a start is set. seed seals each entry's
 * JSON with the client's machine key and stores it under its plan key.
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

/** Демо-наполнение ленты заметок и дел. */
object NotesDemo {
  fun items(today: LocalDate, zone: ZoneId, now: Long): List<PlanItem> {
    // Shared with the nested item helper. The list arguments are evaluated in order, so the first
    // entry gets now and the eleventh gets now minus 36,000,000.
    var t = now

    // Каждый следующий пункт на час старше предыдущего.
    fun item(
      id: String,
      type: PlanType,
      title: String,
      text: String? = null,
      at: String? = null,
      end: String? = null,
      pinned: Boolean = false,
    ): PlanItem =
      PlanItem(
        id = id,
        type = type,
        title = title,
        text = text,
        at = at,
        end = end,
        tz = if (at != null) zone.id else null,
        createdAt = t,
        updatedAt = t,
        by = "app",
        pinned = pinned,
      ).also { t -= 3_600_000 }

    // Gives a whole-hour start or end on a day. demo-internet instead gets a bare ISO date from
    // LocalDate.toString, yet it still gets a tz because its at is set.
    fun time(d: LocalDate, h: Int) = PlanWhen.write(d, LocalTime.of(h, 0), zone)

    return listOf(
      item(
        "demo-wifi",
        PlanType.Note,
        "Пароль от Wi-Fi гостей",
        "Сеть Дача-5G, пароль на холодильнике",
        pinned = true,
      ),
      item("demo-gifts", PlanType.Note, "Идеи подарков маме", "Книги, тёплый плед, чай"),
      item("demo-trip", PlanType.Note, "Список в поездку", "Паспорт, зарядка, лекарства"),
      item(
        "demo-soup",
        PlanType.Note,
        "Рецепт борща от бабушки",
        "Свёкла, капуста, морковь — тушить отдельно",
      ),
      item("demo-doctor", PlanType.Note, "Что спросить у врача"),
      item("demo-shelf", PlanType.Task, "Разобрать антресоль"),
      item("demo-dentist", PlanType.Task, "Записаться к стоматологу"),
      item("demo-bulbs", PlanType.Task, "Купить лампочки"),
      item(
        "demo-standup",
        PlanType.Event,
        "Планёрка",
        at = time(today, 10),
        end = time(today, 11),
      ),
      item(
        "demo-internet",
        PlanType.Task,
        "Оплатить интернет",
        at = today.plusDays(1).toString(),
      ),
      item(
        "demo-ivan",
        PlanType.Event,
        "Встреча с Иваном",
        at = time(today.plusDays(2), 12),
        end = time(today.plusDays(2), 13),
      ),
    )
  }

  fun seed(client: HappierClient, items: List<PlanItem>) {
    // Versions follow list position starting at 1, so three items get versions 1, 2 and 3.
    client.plans.applyChanges(
      items.mapIndexed { i, it ->
        KvRow(
          PlanStore.key(it.id),
          AccountScoped.seal(it.toJson(), client.creds.machineKey, 72),
          version = (i + 1).toLong(),
        )
      }
    )
  }
}
