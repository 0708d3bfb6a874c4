/*
 * Approves a link request for the given public key on the configured server, and throws for any
 * result other than Approved.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials

// Подтверждает запрос на вход по переданному публичному ключу.
internal class LinkApprover(private val credentials: Credentials, private val server: String) {
    suspend fun approve(publicKey: ByteArray) {
        val target = AuthService.LinkTarget(publicKey, server)
        if (AuthService.approveLink(credentials, target) != AuthService.ApproveResult.Approved) {
            // error throws IllegalStateException, so callers get the failure as an exception.
            error("Запрос на вход истёк или уже использован — попробуйте ещё раз".toString())
        }
    }
}
