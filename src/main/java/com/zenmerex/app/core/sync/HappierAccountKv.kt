/*
 * Maps the account key-value store onto JSON requests through HappierClient: list reads rows with
 * one GET, and mutate sends all mutations in one POST body. Responses are parsed leniently,
 * skipping entries that lack a required field instead of failing. Any HTTP error other than a 409
 * is rethrown to the caller.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvMutation
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.KvWrite
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.HttpException
import java.net.URLEncoder

/**
 * [AccountKv] over the `/v1/kv` endpoint of [HappierClient]. A 409 answer is read as a
 * conflict carrying the server's current rows.
 */
internal class HappierAccountKv(private val client: HappierClient) : AccountKv {

    override suspend fun list(prefix: String): List<KvRow> {
        // The prefix is URL-encoded so characters such as & or = cannot break the query string,
        // and the single request asks for at most 1000 rows, with no further paging.
        val path = "/v1/kv?prefix=" + URLEncoder.encode(prefix, "UTF-8") + "&limit=1000"
        val response = client.get(path)
        val items = response["items"].arr.orEmpty()
        return items.mapNotNull { el ->
            KvRow(
                key = el["key"].str ?: return@mapNotNull null,
                value = el["value"].str ?: return@mapNotNull null,
                version = el["version"].long ?: return@mapNotNull null,
            )
        }
    }

    override suspend fun mutate(mutations: List<KvMutation>): KvWrite {
        val body = jsonOf(
            "mutations" to mutations.map { m ->
                jsonOf("key" to m.key, "value" to m.value, "version" to m.version)
            },
        )
        return try {
            val response = client.post("/v1/kv", body)
            val results = response["results"].arr.orEmpty()
            // Written maps each returned key to its new version. Results missing either field are
            // left out, and toMap keeps the last entry when a key repeats.
            KvWrite.Written(
                results.mapNotNull { el ->
                    (el["key"].str ?: return@mapNotNull null) to (el["version"].long ?: return@mapNotNull null)
                }.toMap(),
            )
        } catch (e: HttpException) {
            if (e.code == 409) {
                // An unreadable conflict body yields an empty conflict list
                val errors = runCatching { hJson.parseToJsonElement(e.body)["errors"].arr.orEmpty() }
                    .getOrDefault(emptyList())
                // Conflict rows need only a key: a missing value becomes an empty string, and a
                // missing version becomes -1.
                KvWrite.Conflict(
                    errors.mapNotNull { el ->
                        KvRow(
                            key = el["key"].str ?: return@mapNotNull null,
                            value = el["value"].str ?: "",
                            version = el["version"].long ?: -1L,
                        )
                    },
                )
            } else {
                throw e
            }
        }
    }
}
