// Stand-in for the app's agent-session library: a skill an agent can take up.
package com.altatix.ai.session

import kotlin.jvm.internal.DefaultConstructorMarker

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

    /** The form Java callers use: bit 16 of [defaults] leaves [model] unset. */
    constructor(
        id: String, description: String, prompt: String, tools: List<String>, model: String?, trigger: Regex,
        defaults: Int, marker: DefaultConstructorMarker?,
    ) : this(id, description, prompt, tools, if (defaults and 16 != 0) null else model, trigger)
}
