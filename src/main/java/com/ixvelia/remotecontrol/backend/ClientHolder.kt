package com.ixvelia.remotecontrol.backend

import com.ixvelia.remotecontrol.utils.Ipv4FirstDns
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The HTTP client shared by the backend calls, built on first use. */
object ClientHolder {
    val client: Lazy<OkHttpClient> = lazy {
        OkHttpClient.Builder()
            .dns(Ipv4FirstDns())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
