package com.zenmerex.app.core.connectors

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import kotlinx.serialization.json.JsonElement

/**
 * The phone's client for the connector manager. Every call is an RPC to the
 * machine.
 */
object MachineConnectors {

    /** A shell a connector can be placed into.
     *  [available] — whether the shell is available on the machine; [file] —
     *  its file there ("" = unknown). */
    data class Shell(val id: String, val title: String, val available: Boolean, val file: String)

    data class Status(
        val state: State,
        /** How many tools the test found. */
        val tools: Int?,
        val toolNames: List<String>,
        /** Why it does not work. */
        val why: String?,
        val at: Long,
    ) {
        enum class State { Works, Login, Error }
    }

    data class Server(
        val key: String,
        val name: String,
        val transport: String,
        val command: String?,
        val args: List<String>,
        val url: String?,
        val envKeys: List<String>,
        /** Shells whose file holds this server, each with its enabled flag, if given. */
        val shells: List<Pair<String, Boolean?>>,
        val version: String?,
        val status: Status?,
    ) {
        /**
         * Membership ignores the enabled flag, so a shell with enabled = false still counts.
         */
        fun inShell(id: String) = shells.any { it.first == id }

        /** Enabled in at least one shell; a missing flag counts as enabled. */
        val enabled get() = shells.any { it.second != false }
        /**
         * A URL wins over the command. Otherwise the command and args are joined by spaces:
         * command "npx" with args ["-y", "srv"] gives "npx -y srv". With no command only the args
         * are joined, and with neither the result is "".
         */
        val launch get() = url ?: (listOfNotNull(command) + args).joinToString(" ")
    }

    data class Listing(
        val shells: List<Shell>,
        val servers: List<Server>,
        /** Warnings the machine reported. */
        val warnings: List<String>,
    )

    class ConnectorsException(message: String, val oldNode: Boolean = false) : Exception(message)

    /**
     * Every method here goes through this. A failure always surfaces as ConnectorsException,
     * whether the RPC threw or the machine answered without ok. The default timeout is 60 s.
     */
    private suspend fun call(
        client: HappierClient,
        machineId: String,
        method: String,
        params: JsonElement = jsonOf(),
        timeoutMs: Long = 60_000,
    ): JsonElement {
        val r = try {
            client.machineRpc(machineId, method, params, timeoutMs)
        } catch (e: RpcException) {
            // The lacks test runs before notReached, so a machine that lacks the method gets the
            // update hint and oldNode = true. oldNode is never set anywhere else.
            throw when {
                MachineRetry.lacks(e) -> ConnectorsException(
                    "На этом компьютере ZenmeRex старше — обновите его, чтобы видеть коннекторы",
                    oldNode = true,
                )
                MachineRetry.notReached(e) -> ConnectorsException("Компьютер сейчас не на связи")
                else -> ConnectorsException("Нет связи с компьютером: ${e.message}")
            }
        }
        /**
         * A missing or non-boolean ok counts as failure, not success. The machine's error text is
         * shown when it sent one, otherwise a generic message.
         */
        if (r["ok"].bool != true) {
            throw ConnectorsException(r["error"].str ?: "Не получилось")
        }
        return r
    }

    /**
     * An absent or unrecognised state drops the whole status (null) rather than guessing. Callers
     * that need a status turn that null into an error.
     */
    internal fun status(o: JsonElement?): Status? {
        val state = when (o["state"].str) {
            "works" -> Status.State.Works
            "login" -> Status.State.Login
            "error" -> Status.State.Error
            else -> return null
        }
        // tools stays null when absent, so "not tested" differs from 0. at falls back to 0.
        return Status(
            state = state,
            tools = o["tools"].long?.toInt(),
            toolNames = o["toolNames"].arr.orEmpty().mapNotNull { it.str },
            why = o["why"].str,
            at = o["at"].long ?: 0L,
        )
    }

    /**
     * Shells without an id and servers without a key are dropped silently. Titles and names fall
     * back to that id or key, which is known to be present at that point.
     */
    internal fun listing(r: JsonElement) = Listing(
        shells = r["shells"].arr.orEmpty().mapNotNull { s ->
            val id = s["id"].str ?: return@mapNotNull null
            Shell(
                id = id, title = s["title"].str ?: s["id"].str!!,
                available = s["available"].bool == true, file = s["file"].str ?: "",
            )
        },
        servers = r["servers"].arr.orEmpty().mapNotNull { s ->
            val key = s["key"].str ?: return@mapNotNull null
            // The transport defaults to "stdio" when the machine does not name one.
            Server(
                key = key,
                name = s["name"].str ?: s["key"].str!!,
                transport = s["transport"].str ?: "stdio",
                command = s["command"].str,
                args = s["args"].arr.orEmpty().mapNotNull { it.str },
                url = s["url"].str,
                envKeys = s["envKeys"].arr.orEmpty().mapNotNull { it.str },
                shells = s["shells"].arr.orEmpty().mapNotNull { x ->
                    val id = x["id"].str ?: return@mapNotNull null
                    // The flag stays null when absent. The enabled property treats null as
                    // enabled.
                    id to x["enabled"].bool
                },
                version = s["version"].str,
                status = status(s["status"]),
            )
        },
        warnings = r["warnings"].arr.orEmpty().mapNotNull { it.str },
    )

    suspend fun list(client: HappierClient, machineId: String): Listing =
        listing(call(client, machineId, "zenmerex.connectors.list"))

    /**
     * Tests whether the connector works; returns the status the machine
     * reported for it.
     */
    suspend fun check(client: HappierClient, machineId: String, key: String): Status {
        val o = call(
            client, machineId, "zenmerex.connectors.check",
            jsonOf("key" to key), timeoutMs = 120_000,
        )
        // Unlike list, a missing or unknown status here is an error rather than null. The test
        // gets 120 s.
        return status(o["status"]) ?: throw ConnectorsException("Компьютер не сказал, как прошла проверка")
    }

    /** Adds the server [key] into [shell]. */
    suspend fun add(client: HappierClient, machineId: String, key: String, shell: String) {
        call(client, machineId, "zenmerex.connectors.add", jsonOf("key" to key, "shell" to shell))
    }

    /** Removes the server [key] from [shell]; [shell] may be null. */
    suspend fun remove(client: HappierClient, machineId: String, key: String, shell: String?) {
        // shell is sent as given, null included.
        call(client, machineId, "zenmerex.connectors.remove", jsonOf("key" to key, "shell" to shell))
    }

    /**
     * Start signing in to a server that asks for a sign-in. Returns the
     * sign-in address the machine gave.
     */
    suspend fun loginStart(client: HappierClient, machineId: String, key: String): String {
        val o = call(client, machineId, "zenmerex.connectors.login.start", jsonOf("key" to key))
        // A reply without url is an error, so the caller always gets an address.
        return o["url"].str ?: throw ConnectorsException("Компьютер не дал адрес входа")
    }

    /** Who published an item. [github] — the publisher came via GitHub. */
    data class Publisher(val name: String, val github: Boolean)

    /**
     * One item in the catalogue. It says how it runs: [local] to run on the
     * user's own machine, [remote] to call a public address. [installed] — it
     * is already installed on the machine.
     */
    data class StoreItem(
        val name: String,
        val title: String,
        val description: String,
        val publisher: Publisher,
        val icon: String?,
        val local: Boolean,
        val remote: Boolean,
        val openSource: Boolean,
        val category: String,
        val version: String,
        val installed: Boolean,
    )

    /** A catalogue category, with how many items it holds. */
    data class StoreCategory(val id: String, val title: String, val count: Int)

    /**
     * One page of the catalogue.
     *
     * [error] is the sync's own warning.
     */
    data class Store(
        val total: Int,
        val syncedAt: String?,
        val syncing: Boolean,
        val error: String?,
        val categories: List<StoreCategory>,
        val featured: List<StoreItem>,
        /** The page, by category. */
        val groups: List<Pair<StoreCategory, List<StoreItem>>>,
        /** How many items matched, if the machine says. */
        val matched: Int?,
        val items: List<StoreItem>,
    )

    /** What the server asks for before it can work. */
    data class StoreAsk(val kind: String, val names: List<String>)

    /** The full card for one server: description, publisher, version,
     *  links, and what it asks before it works. */
    data class StoreServer(
        val name: String,
        val title: String,
        val description: String,
        val version: String,
        val website: String?,
        val repository: String?,
        val icon: String?,
        val publisher: Publisher,
        val category: String,
        val local: Boolean,
        val remote: Boolean,
        val asks: List<StoreAsk>,
        /** The shells it installs into. */
        val shells: List<String>,
        val installedIn: List<String>,
        /** The key it is installed under, if any. */
        val installedKey: String?,
        /** When the catalogue last updated this. */
        val updatedAt: String?,
    )

    /**
     * A missing name becomes "". github is true only for the exact value "github" in via.
     */
    private fun publisher(o: JsonElement?) = Publisher(o["name"].str ?: "", o["via"].str == "github")

    /**
     * An item without a name is dropped. Missing booleans read as false, and a missing category
     * becomes "other".
     */
    internal fun storeItem(o: JsonElement?): StoreItem? {
        val name = o["name"].str ?: return null
        return StoreItem(
            name = name,
            title = o["title"].str ?: o["name"].str!!,
            description = o["description"].str ?: "",
            publisher = publisher(o["publisher"]),
            icon = o["icon"].str,
            local = o["local"].bool == true,
            remote = o["remote"].bool == true,
            openSource = o["openSource"].bool == true,
            category = o["category"].str ?: "other",
            version = o["version"].str ?: "",
            installed = o["installed"].bool == true,
        )
    }

    private fun category(o: JsonElement): StoreCategory? {
        val id = o["id"].str ?: return null
        // A missing count becomes 0.
        return StoreCategory(id, o["title"].str ?: o["id"].str!!, o["count"].long?.toInt() ?: 0)
    }

    /**
     * total falls back to 0, but matched stays null when absent, so "no count given" differs from
     * "none matched".
     */
    internal fun store(r: JsonElement) = Store(
        total = r["total"].long?.toInt() ?: 0,
        syncedAt = r["syncedAt"].str,
        syncing = r["syncing"].bool == true,
        error = r["error"].str,
        categories = r["categories"].arr.orEmpty().mapNotNull { category(it) },
        featured = r["featured"].arr.orEmpty().mapNotNull { storeItem(it) },
        groups = r["groups"].arr.orEmpty().mapNotNull { g ->
            val cat = category(g) ?: return@mapNotNull null
            // A group without a category id is dropped with all its items. Inside a kept group,
            // only items without a name are dropped.
            cat to g["items"].arr.orEmpty().mapNotNull { storeItem(it) }
        },
        matched = r["matched"].long?.toInt(),
        items = r["items"].arr.orEmpty().mapNotNull { storeItem(it) },
    )

    /**
     * Loads one page of the catalogue, filtered by [query] and [category].
     */
    suspend fun store(
        client: HappierClient, machineId: String,
        query: String? = null, category: String? = null,
        offset: Int = 0, limit: Int = 30,
    ): Store {
        // query and category go out as given, null included. offset and limit page the results, 30
        // per page by default.
        val o = call(
            client, machineId, "zenmerex.connectors.store",
            jsonOf("query" to query, "category" to category, "offset" to offset, "limit" to limit),
        )
        return store(o)
    }

    /** The full card for one server. */
    suspend fun storeServer(client: HappierClient, machineId: String, name: String): StoreServer {
        val r = call(client, machineId, "zenmerex.connectors.store.server", jsonOf("name" to name))
        // The card mixes two levels of the reply. Name, description, version, links, icon and
        // updatedAt come from the nested server object. Title, publisher, category, asks, shells
        // and the installed fields come from the top level.
        val s = r["server"]
        return StoreServer(
            name = s["name"].str ?: name,
            title = r["title"].str ?: name,
            description = s["description"].str ?: "",
            version = s["version"].str ?: "",
            website = s["website"].str,
            repository = s["repository"].str,
            icon = s["icon"].str,
            publisher = publisher(r["publisher"]),
            category = r["category"].str ?: "other",
            local = s["packages"].arr.orEmpty().isNotEmpty(),
            remote = s["remotes"].arr.orEmpty().isNotEmpty(),
            asks = r["asks"].arr.orEmpty().mapNotNull { a ->
                val kind = a["kind"].str ?: return@mapNotNull null
                StoreAsk(kind, a["names"].arr.orEmpty().mapNotNull { it.str })
            },
            shells = r["shells"].arr.orEmpty().mapNotNull { it.str },
            installedIn = r["installedIn"].arr.orEmpty().mapNotNull { it.str },
            installedKey = r["installedKey"].str,
            updatedAt = s["updatedAt"].str,
        )
    }

    /** A value an install needs. */
    data class InstallInput(
        val name: String,
        val header: Boolean,
        val required: Boolean,
        val secret: Boolean,
        val description: String?,
        val default: String?,
    )

    /**
     * choosable needs all four at once: available, fits, not installed, and taken null. One taken
     * key blocks the shell even if the rest hold.
     */
    data class InstallShell(
        val id: String,
        val title: String,
        val available: Boolean,
        val file: String,
        /** Whether the server runs from this shell at all. */
        val fits: Boolean,
        val why: String?,
        /** Already installed in this shell. */
        val installed: Boolean,
        /** Set when a different server already holds that key. */
        val taken: String?,
    ) {
        /** Whether this shell can be ticked. */
        val choosable get() = available && fits && !installed && taken == null
    }

    /** How a server installs. */
    data class InstallPlan(
        val name: String,
        val title: String,
        val key: String,
        /** The command it launches with. */
        val launch: String,
        val pinned: String?,
        val local: Boolean,
        val runtime: String?,
        val runtimeFound: Boolean?,
        val inputs: List<InstallInput>,
        val shells: List<InstallShell>,
    )

    data class ShellOutcome(
        val shell: String,
        val ok: Boolean,
        val already: Boolean,
        val error: String?,
    )

    data class InstallOutcome(
        val key: String,
        val results: List<ShellOutcome>,
        /** The server's status after the install. */
        val status: Status?,
        /** What the machine's commands printed. */
        val log: List<String>,
    )

    /**
     * Missing strings become "", but runtimeFound keeps null, so "not checked" differs from false.
     */
    internal fun installPlan(r: JsonElement) = InstallPlan(
        name = r["name"].str ?: "",
        title = r["title"].str ?: "",
        key = r["key"].str ?: "",
        launch = r["launch"].str ?: "",
        pinned = r["pinned"].str,
        local = r["local"].bool == true,
        runtime = r["runtime"].str,
        runtimeFound = r["runtimeFound"].bool,
        inputs = r["inputs"].arr.orEmpty().mapNotNull { i ->
            val name = i["name"].str ?: return@mapNotNull null
            /**
             * header is true only for kind "header"; any other or missing kind is treated as not a
             * header.
             */
            InstallInput(
                name = name,
                header = i["kind"].str == "header",
                required = i["required"].bool == true,
                secret = i["secret"].bool == true,
                description = i["description"].str,
                default = i["default"].str,
            )
        },
        shells = r["shells"].arr.orEmpty().mapNotNull { s ->
            val id = s["id"].str ?: return@mapNotNull null
            // fits defaults to true when the flag is missing, while available and installed
            // default to false. So an old reply still lets a shell be ticked if it is available.
            InstallShell(
                id = id,
                title = s["title"].str ?: s["id"].str!!,
                available = s["available"].bool == true,
                file = s["file"].str ?: "",
                fits = s["fits"].bool != false,
                why = s["why"].str,
                installed = s["installed"].bool == true,
                taken = s["taken"].str,
            )
        },
    )

    internal fun installOutcome(r: JsonElement) = InstallOutcome(
        key = r["key"].str ?: "",
        results = r["results"].arr.orEmpty().mapNotNull { x ->
            val shell = x["shell"].str ?: return@mapNotNull null
            // Missing ok and already both read as false. Entries without a shell are dropped.
            ShellOutcome(shell, x["ok"].bool == true, x["already"].bool == true, x["error"].str)
        },
        status = status(r["status"]),
        log = r["log"].arr.orEmpty().mapNotNull { it.str },
    )

    /** How the server installs. */
    suspend fun installPlan(client: HappierClient, machineId: String, name: String): InstallPlan =
        installPlan(call(client, machineId, "zenmerex.connectors.install.plan", jsonOf("name" to name)))

    /**
     * Install it into the chosen shells, with [values] for what the server
     * asks for.
     */
    suspend fun install(
        client: HappierClient, machineId: String, name: String,
        shells: List<String>, values: Map<String, String>,
    ): InstallOutcome = installOutcome(
        call(
            client, machineId, "zenmerex.connectors.install",
            jsonOf("name" to name, "shells" to shells, "values" to values),
            timeoutMs = 180_000,
        ),
    )

    /** Finish the sign-in with [address]; returns how the server stands
     *  after it. */
    suspend fun loginFinish(
        client: HappierClient, machineId: String, key: String, address: String,
    ): Status {
        val o = call(
            client, machineId, "zenmerex.connectors.login.finish",
            jsonOf("key" to key, "address" to address), timeoutMs = 120_000,
        )
        // As in check: 120 s, and no readable status means an exception.
        return status(o["status"]) ?: throw ConnectorsException("Компьютер не сказал, как прошёл вход")
    }
}
