/*
 * Declares two GET endpoints and one POST endpoint; each suspends and returns the raw Response
 * with an untyped JSON body.
 */
package com.ralvibex.vpn.data

import com.google.gson.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @GET("getVless")
    suspend fun getVless(): Response<JsonElement>

    @GET("getTGproxy")
    suspend fun getTgProxy(): Response<JsonElement>

    /**
     * The payload is sent as the request body; callers must check the Response for HTTP errors.
     */
    @POST("getDebugLog")
    suspend fun postDebugLog(@Body payload: DebugLogPayload): Response<JsonElement>
}
