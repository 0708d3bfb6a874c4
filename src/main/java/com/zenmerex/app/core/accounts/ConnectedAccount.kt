package com.zenmerex.app.core.accounts

/** A signed-in profile of an [AccountService]. */
data class ConnectedAccount(
    val service: AccountService,
    val profileId: String,
    val label: String?,
    val email: String?,
    val kind: String?,
    val status: String, // "needs_reauth" when the sign-in has to be renewed
    val revision: String?,
    val watchOnly: Boolean,
) {
    val key: String get() = ConnectedAccounts.profileKey(service.id, profileId)
    val usable: Boolean get() = status != "needs_reauth"
    /**
     * A watch-only profile never runs, even while its sign-in is valid.
     */
    val canRun: Boolean get() = usable && !watchOnly
    val needsSignIn: Boolean get() = status == "needs_reauth"

    /** Limits are readable for a subscription account that is not signed in
     * with a token. */
    val limitsReadable: Boolean get() = service.subscription && kind != "token"

    /**
     * Falls back from label to email; Claude subscription and Codex profiles then show their
     * profile id, any other service its kind title.
     */
    val title: String
        get() = label ?: email
            ?: if (service == AccountService.claudeSubscription ||
                service == AccountService.codex
            ) "Аккаунт $profileId" else service.kindTitle

    val choice: ConnectedAccounts.Choice.Profile
        get() = ConnectedAccounts.Choice.Profile(service, profileId)
}
