package com.zenmerex.app.core.sync

/**
 * Named failure causes, as stable codes, and the user-facing text that explains each of them.
 */
object FailureCauses {
    /**
     * The causes that have a name, each with the stable code it is passed around as.
     */
    enum class Cause(val code: String) {
        /** No space left on the user's disk. */
        DiskFull("disk-full"),

        /** The server can't be reached from this computer's network. */
        NetworkUnreachable("network-unreachable"),

        /** The service isn't reachable from the network this computer is on. */
        UnavailableInRegion("unavailable-in-region"),

        /** The server's certificate was replaced by a protection program or the network. */
        CertificateUntrusted("certificate-untrusted"),

        /** The system denied access to the files. */
        AccessDenied("access-denied"),

        /** Running it was forbidden by computer policy or a protection program. */
        Blocked("blocked"),

        /** A file went missing, possibly removed by a protection program. */
        FileMissing("file-missing"),

        /** The processor is too old: it lacks the instructions that are needed. */
        CpuUnsupported("cpu-unsupported"),

        /** Device-code sign-in is turned off in the ChatGPT account. */
        DeviceCodeDisabled("device-code-disabled");
    }

    /** The cause a stable code names, or null when the step failed without naming one. */
    fun of(code: String?): Cause? {
        // A null code names no cause, so there is nothing to look up.
        code ?: return null
        // An "install-" prefix doesn't change which cause is meant.
        val key = code.removePrefix("install-")
        // "no_space" also means a full disk.
        if (key == "no_space") return Cause.DiskFull
        // Matching is exact and case-sensitive; a code no cause carries gives null rather than
        // failing.
        return Cause.entries.firstOrNull { it.code == key }
    }

    /** The reason for a cause and, if there is one, the advice on what to do. */
    private class Words(val reason: String, val advice: String?)

    /**
     * Each advice is written to be followed by " и " and the retry phrase in text; those ending in
     * a comma rely on that join to read as one clause.
     */
    private fun words(cause: Cause, title: String, host: String?, detail: String?): Words =
        when (cause) {
            /**
             * The detail, when given, follows a colon: detail "2 GB" gives "…места: 2 GB"; without
             * it the reason ends at "места".
             */
            Cause.DiskFull ->
                Words(
                    reason = "на диске компьютера не хватает места${detail?.let { ": $it" } ?: ""}",
                    advice = "Освободите место",
                )
            /**
             * Without a host, the title stands in as the server's name.
             */
            Cause.NetworkUnreachable ->
                Words(
                    reason = "сервер ${host ?: title} недоступен из сети этого компьютера",
                    advice = "Проверьте подключение к интернету",
                )
            Cause.UnavailableInRegion ->
                Words(
                    reason = "$title недоступен из сети этого компьютера",
                    advice = "Подключите компьютер к сети, где $title доступен,",
                )
            Cause.CertificateUntrusted ->
                Words(
                    reason = "компьютер не доверяет сертификату сервера ${host ?: title}: его " +
                        "подменяет защитная программа, которая проверяет защищённые соединения, " +
                        "или сеть",
                    advice = "Добавьте ZenmeRex в исключения проверки соединений защитной " +
                        "программы или спросите того, кто настраивал сеть,",
                )
            Cause.AccessDenied ->
                Words(
                    reason = "система не дала доступ к файлам $title",
                    advice = "Закройте программы, которые могут их держать,",
                )
            Cause.Blocked ->
                Words(
                    reason = "запуск $title запрещён политикой компьютера или защитной программой",
                    advice = "Разрешите его в защитной программе или спросите администратора компьютера",
                )
            Cause.FileMissing ->
                Words(
                    reason = "файл $title пропал — его могла удалить защитная программа",
                    advice = "Добавьте папку ZenmeRex в её исключения",
                )
            /**
             * With no advice, text ends with a note that the title won't run here, and the retry
             * phrase is not used.
             */
            Cause.CpuUnsupported ->
                Words(
                    reason = "процессор этого компьютера не поддерживает $title: в нём нет " +
                        "нужных инструкций",
                    advice = null,
                )
            /**
             * This reason uses neither title, host nor detail.
             */
            Cause.DeviceCodeDisabled ->
                Words(
                    reason = "вход по коду устройства выключен в вашем аккаунте ChatGPT",
                    advice = "В ChatGPT откройте «Настройки», раздел «Безопасность», включите " +
                        "вход по коду устройства для Codex",
                )
        }

    /** The reason on its own, starting lowercase. */
    fun reason(cause: Cause, title: String, host: String? = null, detail: String? = null): String =
        words(cause, title, host, detail).reason

    /**
     * The whole sentence: the reason, capitalized, then the advice followed by [retry], or a note
     * that [title] won't run on this computer when there is no advice.
     */
    fun text(
        cause: Cause,
        title: String,
        retry: String = "попробуйте снова",
        host: String? = null,
        detail: String? = null,
    ): String {
        val w = words(cause, title, host, detail)
        // The reason starts lowercase so it can sit mid-sentence; here it opens one, so "сервер x
        // …" becomes "Сервер x …".
        val reason = w.reason.replaceFirstChar { it.uppercase() }
        val base = "$reason."
        return when {
            // Checked first, so a cause without advice never gets the retry phrase, even if it is
            // passed.
            w.advice == null -> "$base На этом компьютере $title не запустится."
            // Signing in through the browser is offered as an alternative.
            cause == Cause.DeviceCodeDisabled ->
                "$base ${w.advice} и $retry. Или войдите через браузер на этом компьютере."
            else -> "$base ${w.advice} и $retry."
        }
    }

    /** Like [text] by stored code; null when the step named no cause. */
    fun text(
        code: String?,
        title: String,
        retry: String = "попробуйте снова",
        host: String? = null,
        detail: String? = null,
    ): String? = of(code)?.let { text(it, title, retry, host, detail) }
}
