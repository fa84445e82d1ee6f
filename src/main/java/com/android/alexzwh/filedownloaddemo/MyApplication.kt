/*
 * Sets up app-wide helper libraries at process start: the utility context, logging to files, and
 * the Bmob backend.
 */
package com.android.alexzwh.filedownloaddemo

import android.app.Application
import cn.bmob.v3.Bmob
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Registers the application with the utility library before the logging calls below use
        // it.
        Utils.init(this)
        // 日志文件初始化配置
        LogUtils.i("MyApplication", "日志文件初始化")
        val config = LogUtils.getConfig()
        config.setLog2FileSwitch(true) //打印日志到文件的开关
        config.setSaveDays(3) //保存三天 自动删除3天前的文件
        // Bmob 的 appID
        Bmob.initialize(this, "YOUR_BMOB_APP_ID")
    }
}
