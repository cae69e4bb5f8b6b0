/*
 * Logs HTTP traffic as an OkHttp interceptor. Each request is logged before it is sent on down the
 * chain, and the response is logged as it comes back. Only the request and response URL lines use
 * the public-visible scope; header names and bodies go through the default scope. All entries
 * share the same tag.
 */
package com.obletor.chat.data.network

import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.NCWLogScope
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class NCWAuthInterceptor: Interceptor {
    private fun logRequest(request: Request) {
        NCWLogEngine.logInfo(
            "\u27a1\ufe0f Request: ${request.url}",
            scope = NCWLogScope.PUBLIC_VISIBLE, tag = "NCW_HTTP"
        )

        // Only header names are logged; each value is dropped by the underscore in the
        // destructuring.
        for ((name, _) in request.headers) {
            NCWLogEngine.logInfo("Header: $name", tag = "NCW_HTTP")
        }

        val body = request.body
        if (body != null) {
            val buffer = Buffer()
            // Serialising the body into a separate buffer lets it be read as UTF-8 text for the
            // log line.
            body.writeTo(buffer)
            val bodyStr = buffer.readUtf8()
            NCWLogEngine.logInfo("Body: $bodyStr", tag = "NCW_HTTP")
        }
    }

    private fun logResponse(response: Response) {
        NCWLogEngine.logInfo(
            "\u2b05\ufe0f Response: ${response.code} ${response.request.url}", scope = NCWLogScope.PUBLIC_VISIBLE,
            tag = "NCW_HTTP"
        )

        // Peek so the body stays readable for the caller
        val peekBody = response.peekBody(Long.MAX_VALUE)
        NCWLogEngine.logInfo("Response Body: ${peekBody.string()}", tag = "NCW_HTTP")
    }
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        logRequest(request)

        // Request logging must run before proceed so it happens even if the call then throws; the
        // response is returned unchanged.
        val response = chain.proceed(request)
        logResponse(response)

        return response

    }


}
