package com.altatix.supercanvas.canvas.model

/**
 * A device look, identified by its [id] and shown by its [title].
 */
enum class DeviceKind(val id: String, val title: String) {
    BROWSER("browser", "Browser"),
    IPHONE("iphone", "iPhone"),
    ANDROID("android", "Android"),
    TABLET("tablet", "Tablet"),
    LAPTOP("laptop", "Laptop"),
    DESKTOP("desktop", "Desktop"),
    WATCH("watch", "Watch");

    /** The look key; the same value as [id]. */
    val look: String get() = id

    companion object {
        /**
         * Built once for findById. Ids must stay unique, because associateBy keeps only the last
         * entry for a repeated key, hiding the earlier one.
         */
        private val BY_ID = entries.associateBy { it.id }

        /** Tolerant: null or an unknown id is null. */
        fun findById(id: String?): DeviceKind? = if (id == null) null else BY_ID[id]

        /** The first device whose [look] equals the given one, or null. */
        fun findByLook(look: String?): DeviceKind? = entries.find { it.look == look }
    }
}
