package com.zenmerex.app.core.voice

/** Тексты маршрута: подсказка без компьютера и сообщение о состоянии компьютера. */
class SttWords(val noMachine: String, val message: (MachineStt.Status, String) -> String) {
    companion object {
        /**
         * Default for choose(). Its no-machine text matches SttRoutes.NO_MACHINE word for word.
         */
        val dictation = SttWords(
            noMachine = "Выберите компьютер для чата: диктовка работает через ZenmeRex на нём " +
                "(раздел «Этот компьютер»).",
            message = MachineStt::message,
        )
    }
}
