/*
 * Captures the inputs for resolving one file version so the lookup can run later as a suspend
 * call. These are a message origin, the repository, an attachment handle, a transport, two
 * targets, a version string, a source message and a shared read holder.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.model.MessageMediaOrigin
import kotlin.jvm.internal.Ref

class FileVersionRef(
    private val origin: MessageMediaOrigin,
    private val repository: ClientMediaRepository,
    private val handle: AttachmentHandle,
    private val transport: RemoteFiles,
    private val scopedBase: FileTarget,
    private val version: String,
    private val source: MessageRef,
    private val base: FileTarget,
    private val read: Ref.ObjectRef<`ClientMediaRepository$target$Read`?>,
) {
    /**
     * Forwards the captured values in constructor order. The read holder is passed as the same
     * ObjectRef instance, so anything the call stores in it is visible to every other holder of
     * that ref.
     */
    suspend operator fun invoke() = ClientMediaRepository.`target$fileVersion`(
        origin,
        repository,
        handle,
        transport,
        scopedBase,
        version,
        source,
        base,
        read,
    )
}
