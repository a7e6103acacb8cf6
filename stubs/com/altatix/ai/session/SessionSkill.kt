// Stand-in for the app's agent-session library: a skill an agent can take up.
package com.altatix.ai.session

data class SessionSkill(
    val id: String,
    val description: String,
    val prompt: String,
    val tools: List<String>,
    val model: String?,
    val trigger: Regex,
) {
    constructor(id: String, description: String, prompt: String, tools: List<String>, trigger: Regex) :
        this(id, description, prompt, tools, null, trigger)
}
