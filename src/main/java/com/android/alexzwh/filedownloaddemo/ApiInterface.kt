/*
 * Declares a Retrofit GET call whose full URL is passed per call, returning the raw body.
 */
package com.android.alexzwh.filedownloaddemo

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 *  Retrofit网络请求的接口
 */
interface ApiInterface {
    @Streaming  // 当大文件来处理
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>
}
