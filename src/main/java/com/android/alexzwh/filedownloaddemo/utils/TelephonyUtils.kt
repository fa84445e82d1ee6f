/*
 * Uses reflection to call TelephonyManager's non-public getITelephony method and returns its
 * result cast to ITelephony. printAllInform fetches the methods declared by a class and handles
 * any exception by printing its stack trace.
 */
package com.android.alexzwh.filedownloaddemo.utils

import android.telephony.TelephonyManager
import com.android.internal.telephony.ITelephony
import java.lang.reflect.Method

/**
 * In getITelephony, the reflective lookup, the invoke and the cast can each throw, for example
 * when the method does not exist on the runtime class, and these exceptions reach the caller.
 */
object TelephonyUtils {
    /**  获取系统底层的电话服务全局实例
     * @param telMgr
     * @return
     */
    @Throws(Exception::class)
    fun getITelephony(telMgr: TelephonyManager):ITelephony {
        //系统自身把getITelephony方法设成了私有,我们需要用JAVA反射机制来获取它
        //利用JAVA反射机制,获取TelephonyManager类中的getITelephony方法
        val iTelephonyMethod = telMgr::class.java
            .getDeclaredMethod("getITelephony")
        //设置iTelephonyMethod可访问
        iTelephonyMethod.isAccessible = true
        //调用iTelephonyMethod方法
        return iTelephonyMethod(telMgr) as ITelephony
    }

    /**
     *  遍历类中声明的所有方法
     */
    fun printAllInform(clsShow: Class<*>) {
        // Every exception, including SecurityException from getDeclaredMethods, is caught and
        // printed here, so this method never throws.
        try {
            // 取得所有方法
            val hideMethod: Array<Method> = clsShow.getDeclaredMethods()

            for (i in 0 until hideMethod.size) {
            }

        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
