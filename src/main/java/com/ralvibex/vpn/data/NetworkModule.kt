/*
 * Builds one Retrofit ApiService per base URL and caches it, so after the first use each of the
 * three address getters costs a property read and a map lookup.
 */
package com.ralvibex.vpn.data

import java.util.concurrent.ConcurrentHashMap
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The backend's three addresses, tried in this order by VpnRepository. Each base URL is read from
 * a system property on every use, so a run or a test can point it at a server on this machine:
 * ralvibex.api.url, ralvibex.fallback.url and ralvibex.fallback2.url.
 */
object NetworkModule {
    /**
     * Used for any address whose property is unset, so those addresses then share one service;
     * Retrofit requires a base URL that ends in '/'.
     */
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8088/"

    /**
     * Entries are never removed; pointing a property at a new URL adds another service.
     */
    private val services = ConcurrentHashMap<String, ApiService>()

    val api: ApiService get() = service("ralvibex.api.url")
    val fallbackApi: ApiService get() = service("ralvibex.fallback.url")
    val fallbackApi2: ApiService get() = service("ralvibex.fallback2.url")

    private fun service(property: String): ApiService {
        val baseUrl = System.getProperty(property) ?: DEFAULT_BASE_URL
        return services.getOrPut(baseUrl) {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
