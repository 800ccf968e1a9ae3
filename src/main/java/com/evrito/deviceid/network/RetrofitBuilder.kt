/*
 * Builds the Retrofit instance for HTTP calls. One OkHttpClient applies a single millisecond
 * timeout to connecting, reading and writing, and Retrofit adds Gson conversion and a coroutine
 * call adapter.
 */
package com.evrito.deviceid.network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitBuilder {
    /**
     * Builds a Retrofit for baseUrl (given without its trailing slash) whose calls time out after
     * timeout milliseconds.
     */
    fun getRetrofit(baseUrl: String, timeout: Long): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
    }
}
