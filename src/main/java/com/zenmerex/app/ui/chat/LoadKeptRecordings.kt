package com.zenmerex.app.ui.chat

/** Reads both lists of kept recordings from the [dictator]. */
private suspend fun loadKeptRecordings(dictator: Dictator) =
    KeptRecordings(dictator.keptRecordings(false), dictator.keptRecordings(true))
