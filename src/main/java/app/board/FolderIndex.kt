package app.board

/** The indexed files under one folder; an empty folder path is the whole project. */
class FolderIndex private constructor(private val files: List<String>) {
    fun fileCount(): Int = files.size

    fun paths(): List<String> = files

    companion object {
        fun of(folder: String, files: List<String>): FolderIndex {
            val prefix = folder.trimEnd('/')
            return FolderIndex(files.filter { prefix.isEmpty() || it.startsWith("$prefix/") }.sorted())
        }
    }
}
