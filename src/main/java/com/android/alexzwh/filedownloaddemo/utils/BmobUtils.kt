/*
 * Finds the first .txt file directly inside the directory that LogUtils is configured to use and
 * uploads it to Bmob cloud storage. It logs the file name, each progress percentage, and then
 * either the uploaded file's URL or the error message.
 */
package com.android.alexzwh.filedownloaddemo.utils

import cn.bmob.v3.datatype.BmobFile
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.UploadFileListener
import com.blankj.utilcode.util.LogUtils
import java.io.File

class BmobUtils {
    companion object {
        val TAG = "BmobUtils"

        fun uploadLog() {
            val dir = LogUtils.getConfig().dir
            // maxDepth(1) limits the walk to the directory and its direct children, so nested
            // folders are ignored; the walk order decides which .txt file comes first.
            val file = File(dir).walk()
                .maxDepth(1)
                .filter { it.isFile }
                .filter { it.extension == "txt" }
                .firstOrNull()
            LogUtils.i(TAG, "日志文件:${file?.name}")
            val bmobFile = BmobFile(file)
            bmobFile.uploadblock(object : UploadFileListener() {
                override fun done(e: BmobException?) {
                    if (e == null) {
                        LogUtils.i(TAG, "日志上传成功:${bmobFile.fileUrl}")
                    } else {
                        LogUtils.e(TAG, "日志上传失败：${e.message}")
                    }
                }

                override fun onProgress(value: Int?) {
                    LogUtils.i(TAG, "日志上传中:${value}%")
                }

            })
        }
    }
}
