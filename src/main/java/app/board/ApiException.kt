package app.board

/** A failure the client is told about, with the HTTP status it answers with. */
class ApiException(val statusCode: Int, override val message: String) : RuntimeException(message)

/** What a failed task reports: an [ApiException]'s own message, else the fallback. */
object ErrorMapper {
    fun map(error: Throwable, fallback: String): String = (error as? ApiException)?.message ?: fallback
}
