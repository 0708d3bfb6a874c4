package com.zenmerex.app.core.people

/**
 * Исполняемые файлы — программы и скрипты, которые ZenmeRex сам не запускает.
 * Распознаются по расширению имени.
 */
object RunnableFiles {

    /** Пояснение к такому файлу. */
    const val NOTE =
        "Это программа или скрипт — ZenmeRex не запускает такие файлы сам. " +
            "Показал файл в папке: запускайте, только если доверяете отправителю."

    /** Пояснение к такому файлу: показан ли он в папке или сохранён в «Загрузках». */
    fun note(shown: Boolean) =
        if (shown)
            "Это программа или скрипт — ZenmeRex не запускает такие файлы сам. " +
                "Показал файл в папке: запускайте, только если доверяете отправителю."
        else
            "Это программа или скрипт — ZenmeRex не запускает такие файлы сам. " +
                "Он сохранён в «Загрузках»: открывайте его, только если доверяете отправителю."

    /**
     * Программа или скрипт — по расширению.
     */
    fun isRunnable(name: String): Boolean {
        // Хвостовые точки и пробелы отбрасываются до выделения расширения.
        val base = name.trim().trimEnd('.', ' ')
        // Only the part after the last dot counts, so "report.pdf.exe" gives "exe", and a name
        // without a dot has no extension.
        val ext = base.substringAfterLast('.', "").lowercase()
        // Расширение не должно быть пустым или совпадать со всем именем.
        if (ext.isEmpty() || ext == base.lowercase()) return false
        // Lowercased first because every entry in EXTENSIONS is lowercase, so "Setup.EXE" matches.
        return ext in EXTENSIONS
    }

    /**
     * Only exact matches count; an extension missing from this set is treated as not runnable.
     */
    private val EXTENSIONS = setOf(
        // Исполняемое
        "exe", "com", "scr", "pif", "msi", "msp", "mst",
        // UWP / MSIX
        "msix", "msixbundle", "appx", "appxbundle", "appref-ms", "application",
        // Скрипты
        "bat", "cmd", "ps1", "psm1", "psd1", "ps1xml", "vbs", "vbe", "js", "jse",
        "wsf", "wsh", "wsc", "hta", "jar",
        // Ярлыки и оснастка
        "lnk", "url", "scf", "inf", "reg",
        "cpl", "msc", "gadget", "settingcontent-ms", "library-ms", "search-ms",
        // Образы, справка и прочее
        "iso", "img", "vhd", "vhdx", "chm", "xll", "sh",
        // Андроид
        "apk",
        // Питоновские
        "py", "pyw", "pyz", "pyzw"
    )
}
