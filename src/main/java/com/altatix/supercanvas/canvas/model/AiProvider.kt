/*
 * Value record of slug, title, model and word set, compared field by field.
 */
package com.altatix.supercanvas.canvas.model

data class AiProvider(
    val slug: String,
    val title: String,
    val model: String,
    val words: Set<String>,
)
