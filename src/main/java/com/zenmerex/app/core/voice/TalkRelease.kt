/*
 * Forwards straight to the Talk's release, adding no other steps.
 */
package com.zenmerex.app.core.voice

internal fun Talk.releaseTalk() {
    release()
}
