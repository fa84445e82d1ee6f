/*
 * Supports app self-update. It reads the version code of an APK expected at localApkFile, queries
 * Version records from Bmob through a listener the caller passes in, and installs the local APK.
 * On Android O and above, installApk either launches the installer or, when the app lacks
 * permission to install packages, opens the unknown-sources settings with
 * REQUEST_INSTALL_PERMISSION as the request code.
 */
package com.android.alexzwh.filedownloaddemo.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.listener.FindListener
import com.android.alexzwh.filedownloaddemo.Version
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import java.io.File

class VersionUtils {
    companion object {
        const val LOCAL_APK_NAME = "traffic_killer.apk"
        const val REQUEST_INSTALL_PERMISSION = 1001
        private val TAG = "VersionUtils"
        var APK_URL: String = ""

        /**
         * This is recomputed on every access: from Android P the file is in the app-specific
         * external files directory, and below P it is in the root of external storage.
         */
        val localApkFile: File //本地下载版本的安装文件，需提前下载安装包
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                File(PathUtils.getExternalAppFilesPath(), LOCAL_APK_NAME)
            } else {
                File(PathUtils.getExternalStoragePath(), LOCAL_APK_NAME)
            }


        fun getLocalApkVersion(context: Context): Int {
            val path = localApkFile.absolutePath
            //获取包信息
            val pm = context.packageManager
            val info: PackageInfo? = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)

            // getPackageArchiveInfo returns null for a missing or unparseable file, and that case
            // is reported as version 0.
            return info?.versionCode ?: 0
        }

        fun getRemoteVersion(
            findListener: FindListener<Version>
        ) {

            // The query has no filter on Version and runs asynchronously, so its results or error
            // arrive only through findListener.
            BmobQuery<Version>().findObjects(findListener)

        }

        /**
         * 安装本地安装包
         */
        fun installApk(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //8.0以上判断安装未知应用权限
                if (activity.packageManager.canRequestPackageInstalls()) {
                    LogUtils.i(TAG, "O以上版本，已获取安装权限，准备安装")
                    //有权限，安装
                    startInstallActivity(activity)
                } else {
                    LogUtils.i(TAG, "O以上版本，未获取安装权限，跳转获取")
                    //无权限，提示是否前往授予安装未知应用权限
                    startInstallPermissionActivity(activity)
                }
            } else {
                startInstallActivity(activity)
            }

        }

        /**
         * 启动安装页面
         */
        fun startInstallActivity(activity: Activity) {
            //安装应用
            val intent = Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val contentUri: Uri =
                    FileProvider.getUriForFile(
                        activity,
                        "${AppUtils.getAppPackageName()}.fileprovider",
                        localApkFile     //此处为之前下载最新APP的存储路径
                    )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) //Activity被创建时开辟一片新的独立内容,而不是压入当前栈中
                // This gives the installer temporary read access to the content URI; without it
                // the installer cannot open the APK.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(
                    contentUri,
                    "application/vnd.android.package-archive"
                ) //设置打开的数据类型
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) //Activity被创建时开辟一片新的独立内容，而不是压入当前栈中
                intent.setDataAndType(
                    Uri.fromFile(localApkFile),
                    "application/vnd.android.package-archive"
                )
            }
            ActivityUtils.startActivity(activity, intent)
        }

        /**
         * 获取安装未知应用权限请求
         */
        fun startInstallPermissionActivity(activity: Activity) {
            // The package: URI opens the setting for this app only, rather than the list of all
            // apps.
            val packageURI = Uri.parse("package:" + activity.packageName)
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
            ActivityUtils.startActivityForResult(
                activity,
                intent,
                REQUEST_INSTALL_PERMISSION
            )
        }

    }
}
