/*
 * Lists four chat states; through the getter annotation, Jackson writes each as its lowercase id
 * rather than the enum name.
 */
package com.altatix.supercanvas.chat.model

import com.fasterxml.jackson.annotation.JsonValue

enum class ChatState(
    @get:JsonValue val id: String,
) {
    IDLE("idle"),
    WORKING("working"),
    DONE("done"),
    FAILED("failed"),
    ;

    companion object {
        /** Unknown ids fall back to [IDLE]. */
        fun findById(id: String): ChatState = entries.firstOrNull { it.id == id } ?: IDLE
    }
}
