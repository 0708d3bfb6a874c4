package com.zenmerex.app.ui.onboarding

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Экраны онбординга: приветствие, что внутри, подготовка компьютера.
 */
object Onboarding {
    enum class Page { Hello, Inside, Setup }

    /** Первый запуск: онбординг не пройден и аккаунта нет. */
    fun firstRun(done: Boolean, hasAccount: Boolean): Boolean = !done && !hasAccount

    /**
     * Показывать ли «Подготовку компьютера»: она ещё ждёт ([pending]), всё для неё
     * готово ([ready]), а сам онбординг сейчас не открыт.
     */
    fun setupDue(pending: Boolean, ready: Boolean, flowOpen: Boolean): Boolean =
        pending && ready && !flowOpen

    // Имя и набор оформления проводника.
    const val GUIDE_NAME = "Облачко"
    const val GUIDE_PACK = "sky"

    // Где живёт контур пользователя.
    const val HOME_OUR_SERVER = "ours"
    /**
     * homeForSetup keeps this value only when a contour already exists. For example, "own" alone
     * gives "ours", "own" with existingContour gives "own", and any unknown value gives "ours".
     */
    const val HOME_THIS_COMPUTER = "own"
    // Сохранённый выбор оставляем, только если он допустим: наш сервер всегда,
    // свой компьютер — лишь при уже существующем контуре. Иначе — наш сервер.
    fun homeForSetup(saved: String, existingContour: Boolean = false) =
        saved.takeIf { it == HOME_OUR_SERVER || (existingContour && it == HOME_THIS_COMPUTER) }
            ?: HOME_OUR_SERVER

    // Ссылка на скачивание ZenmeRex.
    const val DOWNLOAD_URL = "https://files.example/download"

    fun title(page: Page, desktop: Boolean) = when (page) {
        Page.Hello -> "Привет! Я Облачко"
        Page.Inside -> "Что внутри"
        // Only the Setup title depends on desktop. Other pages ignore it.
        Page.Setup -> if (desktop) "Подготовим компьютер" else "Подключим компьютер"
    }

    /**
     * [live] — кнопки установки на экране уже настоящие.
     */
    fun text(page: Page, desktop: Boolean, live: Boolean = false) = when (page) {
        Page.Hello -> "Помогу освоиться. ZenmeRex — ваши помощники на нейросетях, они работают на вашем компьютере."
        // Inside has no body text, so callers get an empty string.
        Page.Inside -> ""
        // Off desktop, Setup text is empty whatever live is. Live only switches the desktop
        // wording.
        Page.Setup ->
            if (!desktop) ""
            else if (live) "Это уже не пример — кнопки настоящие. Отметьте, что поставить, и нажмите «Установить выбранное»: всё скачается и поставится на компьютере само. Можно закончить позже — этот экран откроется снова."
            else "Войдём в аккаунт. Потом вернёмся сюда и настоящими кнопками поставим голос, диктовку и агентов."
    }

    val replay = MutableStateFlow(false)
}
