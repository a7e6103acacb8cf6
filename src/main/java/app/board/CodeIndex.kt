package app.board

import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.FileListing
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WorkspaceStatus
import java.nio.file.Path

/** The code index of the open folder: its files, symbols, search and bytes. */
interface ChatClient {
    fun status(): WorkspaceStatus
    fun listFiles(): FileListing
    fun search(query: String, limit: Int): SearchResponse
    fun symbols(path: String): List<SymbolResponse>
    /** Each file's main declaration kind, by path. */
    fun fileLabels(): Map<String, String>
    fun fetchClass(id: String): ClassResponse?
    fun fetchBytes(path: String): ByteArray
    fun rootPath(): Path
}

/** Class diagrams of a path, or of one focused class. */
interface ClassIndex {
    fun loadClassDiagram(path: String, focus: String?): ClassDiagram?
}

/** The database schemas the project declares. */
interface ProjectStore {
    fun schemaNameFor(file: String): String?
    fun loadDatabaseDiagram(schema: String): DatabaseDiagram?
}

/** The infrastructure the project configures. */
interface InfrastructureIndex {
    fun resolveModuleDir(file: String): String?
    fun loadDiagram(dir: String): InfraDiagram?
}
