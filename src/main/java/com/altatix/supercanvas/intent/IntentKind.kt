package com.altatix.supercanvas.intent

import com.fasterxml.jackson.annotation.JsonValue

/** The ways a board chat message can resolve; [id] is the serialized form. */
enum class IntentKind(@get:JsonValue val id: String) {

    CHAT("chat"),

    EXPLAIN("explain"),

    CHANGE("change"),

    UNCLEAR("unclear");

    companion object {
        /** The kind whose id equals the trimmed, lower-cased value, or null if none does. */
        fun findById(value: String?): IntentKind? {
            // Surrounding whitespace and case are ignored, so " Chat " finds CHAT; null stays null
            // and matches nothing.
            val key = value?.trim()?.lowercase()
            return entries.firstOrNull { it.id == key }
        }
    }
}
