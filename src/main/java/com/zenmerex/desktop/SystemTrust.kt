/*
 * Builds a process trust store that combines the JDK's bundled roots with the Windows ROOT store.
 * install loads both stores, and merge copies their X.509 entries into a fresh PKCS12 store
 * without duplicates. The result is saved under dir and set in the javax.net.ssl properties. Any
 * failure is only logged and leaves those properties unset.
 */
package com.zenmerex.desktop

import com.zenmerex.app.platform.PlatformInfo
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.Collections
import java.util.HashSet

/** Добавляет корневые сертификаты Windows ROOT-store к cacerts JDK: объединённое PKCS12-хранилище
 *  записывается в [dir] и становится trustStore процесса. На не-Windows или когда trustStore уже задан — no-op. */
internal object SystemTrust {
    private const val PASSWORD = "zenmerex"

    fun install(dir: File, log: (String) -> Unit) {
        if (!PlatformInfo.isWindows || System.getProperty("javax.net.ssl.trustStore") != null) return
        runCatching {
            val jdk = KeyStore.getInstance(KeyStore.getDefaultType())
            // A null password loads cacerts without an integrity check, so the JDK store's
            // password is not needed.
            FileInputStream(File(System.getProperty("java.home"), "lib/security/cacerts")).use { jdk.load(it, null) }
            val windows = KeyStore.getInstance("Windows-ROOT").apply { load(null, null) }
            val merged = merge(jdk, windows)
            val file = File(dir, "trust.p12")
            // Writing a temporary file first keeps a failed store from leaving a partial trust.p12
            // at the final path.
            val tmp = File(dir, "trust.p12.tmp")
            tmp.outputStream().use { merged.store(it, PASSWORD.toCharArray()) }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // JSSE reads these properties when the default SSL context is first built, so this
            // only helps if install runs before the first TLS connection.
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            log("trust: ${jdk.size()} JDK roots + ${merged.size() - jdk.size()} of Windows")
        }.onFailure { log("trust: Windows roots not added: ${it::class.simpleName}: ${it.message}") }
    }

    // объединяет два хранилища в новое PKCS12; дубли отсеиваются по хэшу DER-кодировки и subject
    fun merge(base: KeyStore, extra: KeyStore): KeyStore {
        val out = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val seen = HashSet<String>()
        var n = 0
        for (store in listOf(base, extra)) {
            for (alias in Collections.list(store.aliases())) {
                val cert = store.getCertificate(alias) as? X509Certificate ?: continue
                // The key is the DER hash plus the subject name. base is walked first, so a root
                // present in both stores keeps its JDK entry.
                if (seen.add("${Arrays.hashCode(cert.encoded)}${cert.subjectX500Principal.name}")) {
                    out.setCertificateEntry("ca-${n++}", cert)
                }
            }
        }
        return out
    }
}
