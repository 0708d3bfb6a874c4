package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import kotlinx.serialization.json.JsonElement

/** The four agent places, each enabled only when the node reply says true. */
data class NeuralPlaces(
    val chat: Boolean,
    val cage: Boolean,
    val games: Boolean,
    val group: Boolean = false,
) {
    companion object {
        /**
         * Comparing with == true makes a missing key, a null reading or an absent reply count as
         * disabled.
         */
        fun from(json: JsonElement?): NeuralPlaces = NeuralPlaces(
            chat = json["chat"].bool == true,
            cage = json["cage"].bool == true,
            games = json["games"].bool == true,
            group = json["group"].bool == true,
        )
    }
}
