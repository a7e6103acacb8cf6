// Stand-in for the app's agent library: a tool call from the model and what the tool answered.
package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

data class ToolCall(val id: String, val name: String, val arguments: JsonNode)

enum class ToolStatus { DONE, REFUSED, FAILED }

data class ToolOutput(val kind: String, val value: Any?)

data class ToolResult(
    val status: ToolStatus,
    val text: String,
    val summary: String = "",
    val outputs: List<ToolOutput> = emptyList(),
)
