package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.neural.NodeNeural
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.sync.AgentTools
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

// Chọn và đổi engine (agent, model, tài khoản, provider) cho từng phiên.
object AssistantEngine {

    /** Các engine chính, theo thứ tự hiển thị. */
    val PROVIDERS = listOf(AgentKind.claude, AgentKind.codex)
    /** Đợi đổi xong tối đa bao lâu trước khi ngừng báo "đang xử lý". */
    const val WAIT_MS = 12 * 60_000L

    /** Lựa chọn engine: agent, model, tài khoản và provider. */
    data class Choice(
        val agentId: String,
        val modelId: String?,
        /** Tài khoản kết nối, nếu có. */
        val account: ConnectedAccounts.Choice? = null,
        /** Provider đã chọn; khi có thì không gắn tài khoản kết nối. */
        val provider: ProviderSelection? = null,
    )

    /** Các agent chạy trên node: engine chính trước, rồi các agent khác; không rõ thì trả [PROVIDERS]. */
    fun agentsOn(node: NodeNeural?): List<AgentKind> {
        /**
         * A null node, an empty list or only unknown ids all fall back to PROVIDERS.
         */
        val runs = node?.agentsIn { it.cage }
            ?.mapNotNull { AgentKind.of(it) }
            ?.takeIf { it.isNotEmpty() }
            ?: return PROVIDERS
        /**
         * Main engines keep PROVIDERS order, the rest follow AgentKind.entries order, and
         * filtering over fixed lists drops duplicate ids from the node.
         */
        return PROVIDERS.filter { it in runs } + AgentKind.entries.filter { it in runs && it !in PROVIDERS }
    }

    /** Tài khoản đang gắn với phiên; mặc định là Native. */
    fun accountOf(s: SessionInfo): ConnectedAccounts.Choice =
        ConnectedAccounts.choiceOfSession(s.metadata) ?: ConnectedAccounts.Choice.Native

    /** Engine, model và provider hiện thời của phiên. */
    fun current(s: SessionInfo): Choice? {
        val agent = s.agent ?: return null
        val provider = ProviderSelection.from(s.metadata?.get("homeagentProviderV1"))
        // The applied model wins over the current one; a blank or "default" id becomes null, so
        // the label shows no model part.
        val model = (s.appliedModelId ?: s.currentModelId)
            ?.takeIf { it.isNotBlank() && !it.equals("default", ignoreCase = true) }
        // The account is never filled here; callers get it from accountOf.
        return Choice(agent.id, model, provider = provider)
    }

    /** Đích đổi engine dưới dạng JSON; dịch vụ kết nối chỉ gửi khi có tài khoản và không có provider. */
    fun target(c: Choice): JsonObject =
        jsonOf(
            "agentId" to c.agentId, "modelId" to c.modelId,
            "zenmerexProvider" to (c.provider?.toJson()
                ?: JsonNull),
            *c.account?.takeIf { c.provider == null }
                ?.let { arrayOf<Pair<String, Any?>>("connectedServices" to ConnectedAccounts.bindings(c.agentId, it)) }
                ?: emptyArray<Pair<String, Any?>>(),
        )

    /** Các agent có sẵn và không bị đăng xuất; không có thông tin thì giữ nguyên danh sách. */
    fun usable(found: Map<String, AgentTools.Found>?, agents: List<AgentKind> = PROVIDERS): List<AgentKind> =
        if (found == null) agents
        else agents.filter { p -> found[p.id]?.let { it.available && it.loggedIn != false } == true }

    /** Các agent có sẵn nhưng đã đăng xuất. */
    fun signedOut(found: Map<String, AgentTools.Found>?, agents: List<AgentKind> = PROVIDERS): List<AgentKind> =
        agents.filter { p -> found?.get(p.id)?.let { it.available && it.loggedIn == false } == true }

    /** Giữ lựa chọn mong muốn nếu agent của nó dùng được, nếu không thì lấy agent đầu tiên. */
    fun choiceFor(usable: List<AgentKind>, wanted: Choice?): Choice? =
        if (wanted != null && usable.any { it.id == wanted.agentId }) wanted
        else usable.firstOrNull()?.let { Choice(it.id, null) }

    /** Nhãn dạng "Agent · Provider · Model · Tài khoản". */
    fun label(c: Choice, catalog: List<ModelInfo>, account: String? = null): String {
        // An unknown agent id is shown as the raw id.
        val agent = AgentKind.of(c.agentId)?.title ?: c.agentId
        val engine = c.provider?.let { provider ->
            val name = NeuralCatalog.provider(provider.key)?.name ?: provider.key
            "$agent · $name"
        } ?: agent
        // The model part is added only when modelId is set, giving for example "Agent · Provider ·
        // Model".
        val arg = if (c.modelId == null) engine else "$engine · ${modelName(catalog, c.modelId)}"
        return if (account == null) arg else "$arg · $account"
    }

    // MARK: - Tiến trình đổi engine

    /** Trạng thái của một yêu cầu đổi engine. */
    sealed interface Progress {
        data object None : Progress          // không đang đổi
        data object Working : Progress       // đang chạy
        data class Refused(val text: String) : Progress
        data object Done : Progress
        data object Postponed : Progress
        data class Failed(val note: String?) : Progress
    }

    /**
     * Suy ra tiến trình đổi engine từ yêu cầu và lần làm mới ngữ cảnh gần nhất.
     * - bị từ chối -> [Progress.Refused]
     * - chưa có kết quả và quá [WAIT_MS] -> [Progress.None]
     * - kết quả "done" chỉ tính là xong khi phiên hoạt động lại sau đó
     */
    fun progress(
        request: SwitchRequests.Request?,
        entry: ContextRefresh.Entry?,
        session: SessionInfo,
        nowMs: Long,
    ): Progress {
        request ?: return Progress.None
        // A refusal wins even when a matching refresh entry exists.
        request.refused?.let { return Progress.Refused(it) }
        // Only a "switch" entry counts, and it may be stamped up to 60 s before the request; with
        // request.at = 100_000, entries at 40_000 or later belong to it.
        val mine = entry?.takeIf { it.reason == "switch" && it.at >= request.at - 60_000 }
        return when {
            // Without a matching entry, the request stops showing as working once more than 12 min
            // (720_000 ms) have passed.
            mine == null -> if (nowMs - request.at > WAIT_MS) Progress.None else Progress.Working
            mine.outcome == "postponed" -> Progress.Postponed
            mine.outcome == "failed" -> Progress.Failed(mine.note)
            mine.outcome == "done" ->
                // Đổi xong và phiên hoạt động lại sau đó = đã tới đích.
                if (session.active && session.activeAt > mine.at) Progress.Done else Progress.Working
            else -> Progress.Working
        }
    }

    /** Lựa chọn mới có khác lựa chọn hiện thời không (agent, model, provider, tài khoản). */
    fun isSwitch(now: Choice?, picked: Choice, nowAccount: ConnectedAccounts.Choice? = null): Boolean {
        // Providers are compared by key only; a null `now` makes this false, so any pick counts as
        // a switch.
        val core = now?.copy(account = null, provider = null) == picked.copy(account = null, provider = null)
                && now?.provider?.key == picked.provider?.key
        // A null picked account keeps whatever is bound now, so only a different non-null account
        // forces a switch.
        return !(core && (picked.account == null || picked.account == nowAccount))
    }
}
