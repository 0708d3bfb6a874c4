/*
 * Applies the component choice that the Windows installer saved in the current user's registry,
 * but only when it includes "node" and the node isn't already tied to a different server. It runs
 * the node installer if the node isn't set up yet. Then it retries installSelected with growing
 * delays until every selected component is reported complete, and records the marker in prefs so
 * later calls skip the work. installSelected syncs the machine's setup plan and starts installs
 * for modules and agent tools that are missing. linkNode separately ties the local node to a
 * server, approving the link with the user's credentials.
 */
package com.zenmerex.desktop.node

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.TunnelEntrance
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.desktop.DesktopContainer
import com.zenmerex.desktop.DesktopPaths
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Применяет выбор компонентов, сохранённый установщиком в реестре Windows. */
suspend fun applyInstallerPlan(
    container: DesktopContainer,
    client: HappierClient,
    ownId: () -> String?,
) {
    // A missing key or value, or any read error, ends the function silently.
    val marker = runCatching {
        Advapi32Util.registryGetStringValue(
            WinReg.HKEY_CURRENT_USER,
            "Software\\ZenmeRex\\ZenmeRex",
            "Components",
        )
    }.getOrNull() ?: return
    // Only the "v1|" format is understood; any other prefix is ignored.
    if (!marker.startsWith("v1|")) return
    // For example, "v1|node|a||a" becomes {node, a}: blank entries are dropped and duplicates
    // collapse.
    val selected = marker.split('|').drop(1).filter { it.isNotBlank() }.toSet()
    val prefs = container.desktopPrefs
    if ("node" !in selected) return
    // A null nodeServer means no server is linked yet; a link to a different normalized URL blocks
    // the plan for this client.
    if (prefs.nodeServer != null &&
        prefs.nodeServer != AuthService.normalizeServerUrl(client.creds.serverUrl)
    ) return
    try {
        val componentsOnly = selected - "node"
        // The marker is compared as a whole string, so any change to the registry value, even in
        // order, makes the plan apply again.
        if (componentsOnly.isNotEmpty() && prefs.installedComponents != marker) {
            client.setupPlans.update("this-computer") {
                it.copy(chosen = componentsOnly, started = true)
            }
        }
        // Either flag means an earlier run already did the node setup.
        if (prefs.initialNodeApplied || prefs.agentsHere) {
            // The node is already set up; only the component checklist below remains.
        } else {
            val installer = container.nodeInstaller
            val alreadyInstalled = container.node.installed() != null
            // The block enables agents here only if the initial node step still isn't marked as
            // applied.
            installer.start(alreadyInstalled) {
                if (!prefs.initialNodeApplied) container.enableAgentsHere(client)
            }
            // Suspends until the installer publishes a finished state; on Failed nothing is
            // recorded, so a later call tries again.
            val result = installer.state.filterNotNull().first { !it.working }
            if (result.step == NodeInstaller.Step.Failed) return
        }
        // Components are installed only when agents run here and this exact marker isn't already
        // recorded.
        if (!prefs.agentsHere || prefs.installedComponents == marker) return
        // The delays grow 2s, 4s, 8s, 16s, 32s, then stay capped at 60s.
        var wait = 2_000L
        while (true) {
            // With only "node" selected, the marker is saved at once, without waiting for a
            // connection.
            if (componentsOnly.isEmpty()) {
                prefs.installedComponents = marker
                break
            }
            client.connection.first { it == ConnState.Connected }
            // Identity check: stops if the container has switched to another client instance while
            // this one waited.
            if (container.client.value !== client) break
            if (!prefs.agentsHere) break
            val id = ownId()
            val info = id?.let { client.machines.value[it] }
            // Until the machine's own id is known and its entry is active, the loop only waits and
            // retries.
            if (id != null && info != null && info.active) {
                try {
                    // False means something is still installing or blocked, so the loop polls
                    // again.
                    if (installSelected(client, id, componentsOnly)) {
                        prefs.installedComponents = marker
                        break
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The marker stays unset; the loop tries again after the delay.
                    AppLog.w("Installer", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0445 \u043a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442\u043e\u0432", e)
                }
            }
            delay(wait)
            wait = (wait * 2).coerceAtMost(60_000L)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic catch below cannot swallow it.
        throw e
    } catch (e: Exception) {
        // The marker stays unsaved, so the next call starts the work over.
        AppLog.w("Installer", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0445 \u043a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442\u043e\u0432", e)
    }
}

/**
 * Returns true only when every selected module and tool is already complete. Starting an install,
 * a blocked module, or a missing status entry makes it return false.
 */
private suspend fun installSelected(
    client: HappierClient,
    id: String,
    components: Set<String>,
): Boolean {
    var clean = true
    val current = client.setupPlans
    // Writes the per-machine plan only when it differs, avoiding redundant updates.
    if (current.of(id).chosen != components || !current.of(id).started) {
        current.update(id) { it.copy(chosen = components, started = true) }
    }
    val tools = AgentTools.all.filter { it.id in components }
    // Ids that match a known agent tool are tools; every other id is treated as a node module.
    val moduleIds = components - tools.map { it.id }.toSet()
    if (moduleIds.isNotEmpty()) {
        // A non-Ok status, or a module id absent from it, returns false before any tool is
        // checked.
        val modules = NodeModules.status(client, id) as? NodeModules.Status.Ok ?: return false
        moduleIds.forEach { moduleId ->
            val module = modules.modules.firstOrNull { it.id == moduleId } ?: return false
            val complete = module.inChannel && module.supported && module.compatible &&
                module.installed && !module.updateAvailable &&
                module.state == NodeModules.State.Idle
            if (complete) return@forEach
            // Модуль, который нельзя установить или повторить, остаётся незавершённым.
            val terminal = module.state == NodeModules.State.Failed &&
                !module.retryable && module.errorCode != "file-missing"
            // A module that can't be installed or updated, has a terminal failure, or is short is
            // left alone, but it still keeps the result false.
            if ((!module.canInstall && !module.canUpdate) || terminal || module.short) {
                clean = false
                return@forEach
            }
            NodeModules.install(client, id, moduleId)
            clean = false // новая или продолжаемая операция требует повторного статуса
        }
    }
    if (tools.isEmpty()) return clean
    // A tool missing from the detection result makes the whole call return false.
    val status = AgentTools.detect(client, id, false, tools.map { it.id })
    tools.forEach { tool ->
        val detection = status[tool.id] ?: return false
        if (detection.available) return@forEach
        // Инструмент не найден — устанавливаем его.
        client.agentInstalls.run(
            machineId = id,
            tool = tool,
            intent = AgentInstall.Intent.Install,
            found = detection,
        )
        clean = false
    }
    return clean
}

/**
 * Связывает узел с сервером, подтверждая вход текущими учётными данными.
 */
suspend fun DesktopContainer.linkNode(c: Credentials) {
    val installed = node.installed()
        ?: error("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 ZenmeRex \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440")
    val server = AuthService.normalizeServerUrl(c.serverUrl)
    val config = relay.config()
    // The local relay is used only when its public URL equals the normalized server; otherwise a
    // saved tunnel route for that host is used, if any.
    val local = config?.takeIf { it.publicUrl == server }
    val entrance = if (local != null) {
        null
    } else {
        prefs.tunnelRoute(hostOf(server))?.let(::TunnelEntrance)
    }
    try {
        val host = NodeHost(
            root = DesktopPaths.nodeDir,
            log = { AppLog.i("Node", it) },
            cliHome = DesktopPaths.cliHome,
            workHome = DesktopPaths.workHome,
        )
        // The local relay URL is preferred, then the tunnel URL; with neither, it is null.
        host.apiServer = local?.url ?: entrance?.url
        // Skips when prefs and the host both already show a link to this server.
        if (desktopPrefs.nodeServer == server && host.linked(installed, server)) return
        // The block gets the node's public key; any result other than Approved throws, so the link
        // fails and nodeServer stays unchanged.
        host.link(installed, server) { publicKey ->
            val approved =
                AuthService.approveLink(c, AuthService.LinkTarget(publicKey = publicKey, serverUrl = server))
            if (approved != AuthService.ApproveResult.Approved) {
                // Сервер не подтвердил вход — связку не сохраняем.
                error("\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0432\u0445\u043e\u0434 \u0438\u0441\u0442\u0451\u043a \u0438\u043b\u0438 \u0443\u0436\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437")
            }
        }
        desktopPrefs.nodeServer = server
    } finally {
        // Closes the tunnel on every exit, including the early return and errors.
        entrance?.close()
    }
}
