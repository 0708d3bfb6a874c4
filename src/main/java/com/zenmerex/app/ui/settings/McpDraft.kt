package com.zenmerex.app.ui.settings

/**
 * An MCP server entry from the add sheet, applied via addMcpServer. Drafts from the form set either
 * command and args or url, never both, and leave the other side null. JSON imports may set both.
 */
data class McpDraft(
    val name: String,
    val command: String?,
    val args: List<String>?,
    val url: String?,
    val env: Map<String, String>?,
)
