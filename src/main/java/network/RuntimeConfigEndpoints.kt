package network

/**
 * Where the backend answers. The hosts come from the system property remotecontrol.api.hosts
 * (comma-separated, e.g. "https://localhost:8443"); without it there is none.
 */
object RuntimeConfigEndpoints {
    fun hosts(): List<String> =
        System.getProperty("remotecontrol.api.hosts").orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    fun suffix(): String = "api"

    /** The first host joined with the suffix, as the backend calls use it; null without hosts. */
    fun apiBase(): String? = hosts().firstOrNull()?.let { "${it.trimEnd('/')}/${suffix()}" }
}
