package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.ContentCipher
import kotlinx.serialization.json.JsonObject

/**
 * Машина аккаунта. Содержимое metadata/daemonState — сырой JSON, нужные поля выбираются из него
 * точечно.
 */
data class MachineInfo(
  val id: String,
  val active: Boolean,
  val activeAt: Long,
  val metadata: JsonObject?,
  val daemonState: JsonObject?,
  val cipher: ContentCipher?,
  val revoked: Boolean,
  val metadataVersion: Long = 0,
  val revokedAt: Long? = null,
  val replacedByMachineId: String? = null
) {
  /** Имя машины: из [LocalMachineNames], иначе metadata.displayName, metadata.host или начало id. */
  val host: String get() =
    LocalMachineNames.byId[id] ?: metadata["displayName"].str ?: metadata["host"].str ?: id.take(8)

  /** Hostname ОС — metadata.host, null если его нет. */
  val hostname: String? get() = metadata["host"].str

  /** Домашняя папка: metadata.homeDir. */
  val homeDir: String? get() = metadata["homeDir"].str

  /** Корень данных на машине: metadata.zenmerexHome, а без него — [homeDir]. */
  val zenmerexHome: String? get() = metadata["zenmerexHome"].str ?: homeDir

  /** Версия инсталла: metadata.happyCliVersion. */
  val cliVersion: String? get() = metadata["happyCliVersion"].str

  /** Сборка запущенного демона, выведенная из metadata.happyLibDir. */
  val daemonBuild: String? get() =
    runnerBuildOf(metadata["happyLibDir"].str)

  /** metadata.platform. */
  val platform: String? get() = metadata["platform"].str

  /** daemonState.status == "running"; пусто или любой другой статус — false. */
  val daemonRunning: Boolean get() =
    daemonState["status"].str == "running"

  /**
   * Демон принимает активацию pending-сессии (daemonState.daemonPendingSessionActivationSupported).
   * Без поля — false.
   */
  val supportsPendingActivation: Boolean get() =
    daemonState["daemonPendingSessionActivationSupported"].bool == true
}
