package com.altatix.supercanvas.board

import com.fasterxml.jackson.annotation.JsonValue

/**
 * The kinds of panel a board can hold.
 *
 * The id is the serialized form written to JSON.
 */
enum class FrameKind(@get:JsonValue val id: String, val label: String) {
    /**
     * Label is display text and may differ from id: ACTIVITY serializes as "activity" but shows
     * "code path".
     */
    ACTIVITY("activity", "code path"),
    CLASSES("classes", "classes"),
    DATABASE("database", "database"),
    INFRASTRUCTURE("infrastructure", "infrastructure"),
}
