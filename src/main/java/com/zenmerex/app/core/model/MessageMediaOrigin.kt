/*
 * Tells whether media comes from a remote attachment or a PeopleFiles reference.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.people.PeopleFiles

sealed interface MessageMediaOrigin {
  data class Remote(val attachment: AttachmentRef) : MessageMediaOrigin
  data class Sealed(val file: PeopleFiles.Ref) : MessageMediaOrigin
}
