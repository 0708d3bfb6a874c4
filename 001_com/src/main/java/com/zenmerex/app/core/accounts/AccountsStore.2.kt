package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Part 2 of 8 of the AccountsStore class. It holds the account store's sign-in
// paths: storing and adopting accounts, and starting and finishing the Codex
// device login. Members used here but declared in other parts:
//   suspend fun refresh()
//   private suspend fun syncAutoGroupAfterAccountChange(agentId: String)
//   private suspend fun <T> call(block: suspend () -> T): T
//   interface Api
//   class CodexDevice
//   finishCodex (the overload taking label and watch-only providers)
class AccountsStore(private val api: Api, private val state: StateFlow<ConnectedAccounts.State>) {

    /**
     * Volatile so a reset from one coroutine thread is seen by readers on another.
     */
    @Volatile
    private var usageAt = 0L

    // --- login (remote): bring an existing local credential record to the VPS ------------

    /** Send a local credential record to the VPS, then adopt the account locally. */
    private suspend fun store(
        service: AccountService, record: (String) -> JsonObject,
        displayName: String?, watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount {
        // Profile ids only need to be unique within one service.
        val used = state.value.accounts.filter { it.service == service }.map { it.profileId }
        val chosenProfile = reconnect?.profileId ?: ConnectedAccounts.newProfileId(service, used, providerEmail = null)
        // Built with the provisional id only to read the provider e-mail before the final id is
        // chosen.
        val firstRecord = record(chosenProfile)
        val providerEmail = firstRecord["oauth"]["providerEmail"].str
        // A fresh login with a known provider e-mail gets an e-mail based profile id.
        val profileId = if (reconnect == null && providerEmail != null) {
            ConnectedAccounts.newProfileId(service, used, providerEmail = providerEmail)
        } else {
            chosenProfile
        }
        // The record embeds its profile id, so it is rebuilt only when the e-mail based id
        // replaced the provisional one; otherwise the first build is reused.
        val credential = if (profileId == chosenProfile) firstRecord else record(profileId)
        val body = AccountLogin.credentialBody(
            credential, api.machineKey, reconnect?.revision, isReconnect = reconnect != null,
        )
        // Upload happens before local adoption, so a failed upload registers nothing.
        call { api.putCredential(service.id, profileId, body) }
        // Adopt locally (registers the profile + seeds the name + connected status).
        return adopted(service, profileId, displayName, watchOnly, reconnect)
    }

    /** Register an account whose credential is already on the VPS; nothing is uploaded. */
    suspend fun adoptSignedIn(
        service: AccountService,
        profileId: String,
        label: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount? = null,
    ): ConnectedAccount = adopted(service, profileId, label, watchOnly, reconnect)

    fun newProfileId(service: AccountService): String {
        val used = state.value.accounts.filter { it.service == service }
            .mapTo(mutableSetOf()) { it.profileId }
        var id: String
        // Draws again until the id is unused among this service's accounts.
        do {
            id = ConnectedAccounts.newComputerProfileId()
        } while (id in used)
        return id
    }

    private suspend fun adopted(
        service: AccountService,
        profileId: String,
        displayName: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount {
        // A new account gets its settings entry (service, name, watch-only flag) seeded.
        if (reconnect == null) {
            api.updateSettings { s ->
                val names = s["profileNames"] as? JsonObject
                // Other keys already stored for this profile are kept; a null name removes any
                // earlier name.
                val existing = (names?.get(profileId) as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                existing["service"] = JsonPrimitive(service.id)
                if (displayName != null) {
                    existing["name"] = JsonPrimitive(displayName)
                } else {
                    existing.remove("name")
                }
                if (watchOnly) existing["watchOnly"] = JsonPrimitive(true)
                // The whole settings object is rewritten, copying every other key and every other
                // profile's entry.
                JsonObject(s.toMutableMap().apply {
                    put("profileNames", JsonObject(names.orEmpty().toMutableMap().apply { put(profileId, JsonObject(existing)) }))
                })
            }
        }
        // Refresh before the lookup so the state includes the new profile; if it still lacks it, a
        // locally built connected account is returned.
        refresh()
        val created = state.value.find(service.id, profileId)
            ?: ConnectedAccount(
                service = service,
                profileId = profileId,
                displayName = displayName,
                displayEmail = null,
                plan = null,
                status = "connected",
                revision = null,
                watchOnly = watchOnly,
            )
        // Only a fresh, non-watch-only login joins the agent's auto-switch group.
        if (reconnect == null && !watchOnly && state.value.autoSwitch(service.agentId)) {
            syncAutoGroupAfterAccountChange(service.agentId)
        }
        usageAt = 0L
        return created
    }

    // --- login (codex device code) -------------------------------------------------------

    /** Ask the VPS to open a Codex device authorization. Returns the code to show the user. */
    suspend fun startCodex(): CodexDevice {
        val keys = ConnectedAccounts.ExchangeKeys()
        val data = call { api.codexDeviceStart(keys.publicKeyB64Url) }
        // transactionId wins over deviceAuthId; with neither, the login cannot be polled, so it
        // fails.
        val id = data["transactionId"].str ?: data["deviceAuthId"].str
            ?: throw IllegalStateException("Сервер не начал вход")
        val code = data["userCode"].str ?: throw IllegalStateException("Сервер не дал код")
        // Fallback when the server omits the verification URL.
        val url = data["verificationUrl"].str ?: "https://auth.openai.com/codex/device"
        // Defaults to 5 s and is clamped to 1–30 s.
        val interval = (data["intervalMs"].long ?: 5000L).coerceIn(1000L, 30000L)
        return CodexDevice(id, code, url, interval, keys)
    }

    /**
     * Wraps fixed values as providers for the overload that reads them lazily.
     */
    suspend fun finishCodex(
        d: CodexDevice,
        label: String?,
        watchOnly: Boolean,
        reconnect: ConnectedAccount?,
    ): ConnectedAccount = finishCodex(d, { label }, { watchOnly }, reconnect)

}
