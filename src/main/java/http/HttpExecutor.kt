package http

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpExecutor {
    /** Runs the call on the calling thread; the caller closes the response. */
    fun execute(client: OkHttpClient, request: Request): Response = client.newCall(request).execute()
}
