package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableRules
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Старт игрового стола: места, опции и колода. */
class TableStart(
    val kind: TableRules.Kind,
    val seats: List<JsonObject>,
    val options: Map<String, JsonElement>,
    val deck: List<String>?,
    val chat: String?,
    val waiting: Boolean = false,
)
