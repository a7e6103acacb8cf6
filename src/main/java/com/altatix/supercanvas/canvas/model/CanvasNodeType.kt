package com.altatix.supercanvas.canvas.model

import com.fasterxml.jackson.annotation.JsonValue

/** All the node kinds on a canvas. */
@Suppress("unused")
enum class CanvasNodeType(@get:JsonValue val id: String) {
    /**
     * Jackson writes and reads each kind as its lowercase id, so changing an id changes the stored
     * JSON.
     */
    SECTION("section"), SHAPE("shape"), STICKY("sticky"),
    TEXT("text"), LOGO("logo"), IMAGE("image"), CODE("code"),
    FOLDER("folder"), FILE("file"), PART("part"), MODEL("model"), DEVICE("device"),
    EXPLAINER("explainer");

    /** True for kinds that hold child nodes. */
    val holds: Boolean get() = this == SECTION || this == DEVICE

}
