package app.core

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The signed headers carry "host" as a whole address (https://name); on the wire the Host header
 * must be the bare name of the server the request goes to.
 */
class ApiInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.header("host")
        if (host != null && host.contains("://")) {
            return chain.proceed(request.newBuilder().header("Host", request.url.host).build())
        }
        return chain.proceed(request)
    }
}
