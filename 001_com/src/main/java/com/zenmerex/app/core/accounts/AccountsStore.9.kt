package com.zenmerex.app.core.accounts

/**
 * The default profile for a service: the agent's picked profile when it
 * belongs to this service, otherwise the service-wide default.
 */
fun ConnectedAccounts.State.defaultOfService(service: AccountService): String? =
    (defaults[service.agentId] as? ConnectedAccounts.Choice.Profile)
        ?.takeIf { it.service == service }?.profileId
        ?: serviceDefaults[service.id]
