package com.zenmerex.app.core.update

/**
 * Решение «показать ли пользователю найденное обновление».
 *
 * Отложенная («Позже») версия молчит, пока её не запросят вручную;
 * более новая версия показывается сама.
 */
object UpdateOffer {
    /**
     * @param entry найденная в канале версия; @param installed установленная версия;
     * @param putOff отложенная версия; @param asked ручная проверка — показывает и отложенное.
     */
    fun due(
        entry: UpdateChannel.Entry?,
        installed: String,
        putOff: String?,
        asked: Boolean = false,
    ): UpdateChannel.Entry? = entry
        ?.takeIf { UpdateChannel.newer(it.version, installed) }
        ?.takeIf { asked || putOff != it.version }
}
