/*
 * Builds the Retrofit that every portal request goes through: Gson turns JSON bodies into the
 * APIInterface models, and callbacks run on the main thread. Every Retrofit built here shares one
 * OkHttpClient, so connections and threads are pooled across calls.
 */
package com.valvirix.sactin.Api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valvirix.sactin.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit for the school portal at BuildConfig.BASE_URL; the system property "sactin.base_url"
 * points runs and tests at another server.
 */
class APIClient {

    /**
     * Builds a new Retrofit on every call; callers then create APIInterface from it.
     */
    fun getClient(context: Context): Retrofit? {
        // Trimming and then adding one slash turns both "…/portal" and "…/portal/" into a base
        // with exactly one trailing slash, which Retrofit requires. Relative paths such as
        // api/notices are resolved under that base.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("sactin.base_url", BuildConfig.BASE_URL).trimEnd('/') + "/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            // Retrofit only uses the main thread by itself on a device's VM.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    companion object {
        /**
         * Shared by every Retrofit that getClient builds.
         */
        private val httpClient = OkHttpClient()
        private var instance: APIClient? = null

        /**
         * Creates the instance on first use and returns the same one afterwards.
         */
        fun getInstance(): APIClient? {
            if (instance == null) {
                instance = APIClient()
            }
            return instance
        }
    }
}
