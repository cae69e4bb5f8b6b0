/*
 * Builds the Retrofit instance for the chat backend, whose HTTP client attaches the SDK's headers
 * to every outgoing request. Each getInstance call reads the base URL from NCWChatSdk and builds a
 * fresh Retrofit around a fresh OkHttpClient. AuthInterceptor runs first, followed by
 * NCWAuthInterceptor.
 */
package com.obletor.chat.data.network

import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.logger.NCWLogEngine
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NCWRetrofitClient {

   /**
    * A getter rather than a stored value, so every access builds a new client with its own
    * connection pool.
    */
   private val okHttpClient: OkHttpClient
      get() {
         return OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor())
            .addInterceptor(NCWAuthInterceptor())
            .build()
      }

   class AuthInterceptor : Interceptor {
      override fun intercept(chain: Interceptor.Chain): Response {
         val requestBuilder = chain.request().newBuilder()

         // Adds the SDK headers unless the request already carries them
         for ((key, value) in NCWChatSdk.finalHeaderMap)
            // Blank values are skipped, and a header the caller already set wins over the SDK
            // value.
            if (value.isNotBlank() && chain.request().header(key) == null)
               requestBuilder.header(key, value)

         val request = requestBuilder.build()
         // Only header names are logged, so header values do not reach the log.
         NCWLogEngine.logInfo("Final Headers: ${request.headers.names()}", tag = "AuthInterceptor")
         return chain.proceed(request)
      }
   }


   fun getInstance(): Retrofit = Retrofit.Builder()
      .baseUrl(NCWChatSdk.baseUrl)
      .client(okHttpClient)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
}
