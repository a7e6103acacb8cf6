/*
 * Tags where a canvas node came from; Jackson serializes each as its id string.
 */
package com.altatix.supercanvas.canvas.model

import com.fasterxml.jackson.annotation.JsonValue

enum class CanvasOrigin(@get:JsonValue val id: String) { SOURCE("source"), AI("ai"), USER("user") }
