/*
 * Runs submitted build lambdas one at a time on Dispatchers.Default and publishes each result to
 * value. A build submitted while another runs replaces any waiting one, never the running one, and
 * close stops both the channel and the loop.
 */
package com.zenmerex.app.core.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [value] converges to the latest [submit]. Stale requests are dropped but
 * already-computed snapshots are never discarded.
 */
class MessageContentWorker<T>(
  scope: CoroutineScope,
  initial: T,
) : AutoCloseable {

  private val requests = Channel<suspend () -> T>(Channel.CONFLATED)

  private val _value = MutableStateFlow(initial)

  val value: StateFlow<T> = _value

  private val job = scope.launch(Dispatchers.Default) {
    for (build in requests) {
      val next = build()
      // Skips publishing a result that finished after close cancelled the job.
      ensureActive()
      _value.value = next
    }
  }

  fun submit(build: suspend () -> T) {
    requests.trySend(build)
  }

  override fun close() {
    requests.cancel()
    job.cancel()
  }
}
