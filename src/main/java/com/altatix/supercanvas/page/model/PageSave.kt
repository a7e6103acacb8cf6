/*
 * Holds a save at a given version number; html and title default to null.
 */
package com.altatix.supercanvas.page.model

data class PageSave(
    val version: Long,
    val html: String? = null,
    val title: String? = null,
)
