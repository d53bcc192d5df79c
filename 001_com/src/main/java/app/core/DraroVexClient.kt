/*
 * Builds Retrofit API proxies for one fixed base URL, using Gson conversion and an OkHttp client
 * with 15-second connect, write and read timeouts, retry on connection failure and a network
 * interceptor. getInstance hands out a lazily created holder object. createApi builds a fresh
 * Retrofit and OkHttp client on every call, and getApiService casts that result to ApiService.
 */
package app.core

import com.drarovex.sdk.network.ApiService
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class DraroVexClient {
    companion object {
        private var instance: DraroVexClient? = null
        fun getInstance(): DraroVexClient {
            return instance ?: synchronized(DraroVexClient::class.java) {
                DraroVexClient().also {
                    instance = it
                }
            }
        }

        fun createApi(): Any {
            var retrofit: Retrofit? = null
            val builder = Retrofit.Builder()
            val httpClient = OkHttpClient.Builder()
            val logger = HttpLoggingInterceptor(HttpLogger())
            logger.level = HttpLoggingInterceptor.Level.BODY
            retrofit = builder.baseUrl("https://api.drarovex.com")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addNetworkInterceptor(ApiInterceptor()).build()).build()
            // The proxy is returned as Any, so callers wanting the typed interface go through
            // getApiService.
            return retrofit.create(ApiService::class.java)
        }

        fun getApiService(): ApiService {
            return createApi() as ApiService
        }
    }


}
