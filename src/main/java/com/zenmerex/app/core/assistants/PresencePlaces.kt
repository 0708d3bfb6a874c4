package com.zenmerex.app.core.assistants

/** Имена мест, где стоит ассистент. */
object PresencePlaces {
    /** Лицо на экране приложения. */
    const val APP = "app"

    /** Лицо поверх других приложений. */
    const val OVERLAY = "overlay"

    /** Место плавающего ассистента аккаунта; без ключа — «-». */
    fun floating(account: String, key: String?): String = "floating.$account.${key ?: "-"}"
}
