/*
 * Compresses outgoing request bodies with gzip. A request that has a body and no Content-Encoding
 * header is rebuilt with Content-Encoding gzip and a body that streams the original through a
 * GzipSink. Every other request passes through unchanged.
 */
package com.android.alexzwh.filedownloaddemo

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

/**
 * 请求体 Gzip 压缩拦截器：有请求体且未指定 Content-Encoding 的请求以 gzip 压缩后发送，其他请求原样发送
 */
class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body()
        // An existing Content-Encoding is respected, so a body is never encoded twice.
        if (body == null || request.header("Content-Encoding") != null) {
            return chain.proceed(request)
        }
        val gzipBody = object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()

            // 压缩后的长度事先未知
            override fun contentLength(): Long = -1

            override fun writeTo(sink: BufferedSink) {
                val gzipSink = Okio.buffer(GzipSink(sink))
                body.writeTo(gzipSink)
                // Closing the gzip sink writes the gzip trailer; without it the receiver would get
                // a truncated stream.
                gzipSink.close()
            }
        }
        return chain.proceed(
            request.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(request.method(), gzipBody)
                .build()
        )
    }
}
