package com.android.alexzwh.filedownloaddemo

import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.android.alexzwh.filedownloaddemo.utils.VersionUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Results reach the caller only through handler messages; the MSG_ constants below are their what
 * values.
 */
class OkHttpDownloader constructor(downloadUrl: String?, val handler: Handler) {
    private val TAG = "OkHttpDownloader"
    lateinit var request: Request
    var call: Call? = null

    var mDownloadUrl: String? = downloadUrl // var修饰为可变变量
        set(value) {
            try {
                field = value
                // A malformed URL throws here, keeps the previous request and sends
                // MSG_OKHTTP_FAIL instead of crashing.
                request = Request.Builder().url(mDownloadUrl!!).build()
            } catch (e: IllegalArgumentException) {
                LogUtils.e(TAG, "下载失败：$e")
                handler.sendEmptyMessage(MSG_OKHTTP_FAIL)
            }
        }

    companion object {
        // 状态码
        const val MSG_OKHTTP_FAIL = -1
        const val MSG_OKHTTP_FINISH = 1
        const val MSG_OKHTTP_DOWNLOADING = 2
        const val MSG_OKHTTP_APK_FINISH = 3
    }

    /**
     * Each downloader owns one client, and every request goes through the gzip interceptor.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient()
        .newBuilder()
        // 添加 Gzip 拦截器
        .addInterceptor(GzipRequestInterceptor())
        .build()


    /**
     * 开始下载
     */
    fun startDownload() {
        LogUtils.i(TAG, "开始下载")
        if (mDownloadUrl.isNullOrEmpty()) {
            LogUtils.e(TAG, "下载地址为空")
            return
        }
        LogUtils.i(TAG, "下载地址：$mDownloadUrl")
        // A URL passed to the constructor skips the setter, so the setter builds the request here
        // the first time; a malformed URL leaves none, and nothing is started.
        if (!this::request.isInitialized) {
            mDownloadUrl = mDownloadUrl
            if (!this::request.isInitialized) return
        }
        // The call is kept from the start, so stopDownload cancels it even before it is answered.
        call = okHttpClient.newCall(request)
        call!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // stopDownload cancels the call, which arrives here as this message, so it is
                // logged as a stop, not an error.
                if (e.message == "stream was reset: CANCEL") {
                    LogUtils.i(TAG, "停止下载")
                } else {
                    LogUtils.e(TAG, "下载失败：$e")
                }
                // Any failure but a stop is reported, as the caller waits for a message.
                synchronized(this@OkHttpDownloader) {
                    if (!call.isCanceled) handler.sendEmptyMessage(MSG_OKHTTP_FAIL)
                }
                // A stopped call fails after the next one has started, and must not drop that one.
                if (this@OkHttpDownloader.call == call) this@OkHttpDownloader.call = null
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the exact apk URL is saved to disk; any other URL is read and discarded.
                if (mDownloadUrl == VersionUtils.APK_URL) {  // apk的直接下载处理
                    var inputStream: InputStream? = null
                    val buf = ByteArray(2048) // 数据接收的缓存数组， 2K大小的接收
                    var total: Long = 0
                    var fileOutputStream: FileOutputStream? = null
                    val apkFile = VersionUtils.localApkFile
                    FileUtils.createFileByDeleteOldFile(apkFile)
                    try {
                        // An error page is not the apk.
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                        inputStream = response.body()?.byteStream()
                        val fileSize = response.body()?.contentLength()
                        var length = 0
                        fileOutputStream = FileOutputStream(apkFile)
                        length = inputStream!!.read(buf)
                        LogUtils.i(TAG, "apk下载开始写入文件")
                        while (length != -1) {
                            fileOutputStream.write(buf, 0, length)
                            total += length
                            // Percent of contentLength, e.g. 1024 of 4096 bytes gives 25.0. It is
                            // sent with what = 0 under the key "progress", unless the length is
                            // unknown (-1).
                            if (fileSize!! > 0) {
                                val progress = (total.toDouble() / fileSize.toDouble() * 100)
                                val message = Message()
                                val bundle = Bundle()
                                bundle.putDouble("progress", progress)
                                message.data = bundle
                                handler.sendMessage(message)
                            }
                            length = inputStream.read(buf)
                        }
                        fileOutputStream.flush()
                        LogUtils.i(TAG, "apk下载完成")
                        handler.sendEmptyMessage(MSG_OKHTTP_APK_FINISH)
                    } catch (e: IOException) {
                        // Read errors go through onFailure so logging, clearing call and the
                        // failure message match network failures; no partial apk is kept.
                        FileUtils.delete(apkFile)
                        this.onFailure(call, e)
                    } finally {
                        try {
                            inputStream?.close()
                            fileOutputStream?.close()
                        } catch (e: IOException) {
                            // 关闭流失败时忽略
                        }
                    }
                } else {    // 其他文件只读取数据，不保存
                    var inputStream: InputStream? = null
                    val buf = ByteArray(2048) // 数据接收的缓存数组， 2K大小的接收
                    try {
                        inputStream = response.body()?.byteStream() ?: throw NullPointerException()
                        var len = inputStream.read(buf)
                        while (len != -1) {
                            // 读取的数据暂不处理
                            len = inputStream.read(buf)
                        }
                        LogUtils.i(TAG, "本次数据接收结束")
                        // A cancelled call sends no finish, which would start the next download.
                        synchronized(this@OkHttpDownloader) {
                            if (!call.isCanceled) handler.sendEmptyMessage(MSG_OKHTTP_FINISH)
                        }
                    } catch (ex: IOException) {
                        this.onFailure(call, ex)
                    } finally {
                        try {
                            inputStream?.close()
                        } catch (e: IOException) {
                            // 关闭流失败时忽略
                        }
                    }
                }
            }
        })
    }

    /**
     * 停止下载
     */
    @Synchronized
    fun stopDownload() {
        LogUtils.i(TAG, "停止下载")
        call?.cancel()  // 会触发上面的onFailure函数的回调
        // A finish already queued on the handler would start the next download.
        handler.removeMessages(MSG_OKHTTP_FINISH)
        // Cleared here as well, because the onFailure callback runs later on another thread.
        call = null
    }
}
