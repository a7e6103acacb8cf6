/*
 * States a board step can take, written to JSON by their id.
 */
package com.altatix.supercanvas.board

import com.fasterxml.jackson.annotation.JsonValue

enum class StepState(@get:JsonValue val id: String) {
    RUNNING("running"),
    /**
     * BoardStep uses this state when none is given.
     */
    DONE("done"),
    FAILED("failed"),
}
