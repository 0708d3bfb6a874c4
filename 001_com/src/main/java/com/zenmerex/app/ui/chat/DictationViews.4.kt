package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.rememberFileActions

// Rounds a duration in milliseconds to the nearest whole minute.
fun recordingMinutes(ms: Long): Long = (ms + 30000) / 60000

@Composable
private fun KeptRecordingActions(
  dictator: Dictator,
  kept: KeptRecordings,
) {
  val all = kept.all
  // With no kept recordings nothing below is composed, so no file actions or remembered state
  // exist for an empty list.
  if (all.isEmpty()) return
  val scope = rememberCoroutineScope()
  // One set of file actions per kept recording, keyed by its path.
  val actions = all.map { f ->
    key(f.path) {
      rememberFileActions(FileTarget.local(f, recordingName(f), mime = "audio/wav")) { showStatus(dictator, it) }
    }
  }
  // Paths the user has picked; reset whenever the set of kept files changes.
  var saving by remember { mutableStateOf(false) }
  // The key is a list, so the same files in a new order also clear the picks.
  var picked by remember(all.map { it.path }) { mutableStateOf(setOf<String>()) }
  // Recordings not picked yet; falls back to all of them when every one is picked.
  val waiting = all.filter { it.path !in picked }.ifEmpty { all }
  val own = kept.own
  // sent falls back to false whenever the paths of own recordings change, because that path list
  // is the remember key.
  var sent by remember(own.map { it.path }) { mutableStateOf(false) }
  FlowRow(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
  ) {
  }
}
