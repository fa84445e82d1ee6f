package com.android.alexzwh.filedownloaddemo

import cn.bmob.v3.BmobObject

/*
  @versionCode 版本号
  @versionName 版本名
  @versionInfo 版本信息
  @versionUrl 版本下载地址
 */
data class Version(val versionCode: Int,
                   val versionName: String,
                   val versionInfo: String,
                   val versionUrl: String) : BmobObject()
