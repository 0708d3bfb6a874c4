package com.zenmerex.app.ui.automations

/** Удобный конструктор повтора, который превращается в родной [HappierClient.Schedule]. */
enum class Repeat(val title: String) {
    /**
     * title is the user-facing label; ScheduleForm.toSchedule maps every entry.
     */
    Daily("Каждый день"), Weekdays("По будням"), Weekly("Раз в неделю"),
    Hours("Каждые N часов"), Manual("Вручную"), Cron("Cron"),
}
