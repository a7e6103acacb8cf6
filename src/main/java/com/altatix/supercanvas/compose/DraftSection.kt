/*
 * Describes one draft section by its id and title, with an optional parent.
 */
package com.altatix.supercanvas.compose

data class DraftSection(
    val id: String,
    val title: String,
    val parent: String? = null,
)
