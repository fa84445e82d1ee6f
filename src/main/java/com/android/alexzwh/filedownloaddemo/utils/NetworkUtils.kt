/*
 * Reads byte counters from TrafficStats and turns byte amounts and rates into readable values.
 * getSelfTraffic uses getUid to find this app's UID and sums that UID's received and sent bytes,
 * while getTraffic sums the totals for the whole device. getMobileSpeed takes two counter samples
 * with their timestamps and returns a rate scaled to B/s, KB/s or MB/s. getTrafficString formats
 * one byte count with two decimals.
 */
package com.android.alexzwh.filedownloaddemo.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.TrafficStats
import com.blankj.utilcode.constant.MemoryConstants
import com.blankj.utilcode.util.ConvertUtils
import java.text.DecimalFormat

class NetworkUtils {
    companion object {
        private const val TAG = "NetworkUtils"
        /**
         * 获取应用流量
         */
        fun getSelfTraffic(context: Context): Long {
            // getUid runs once for each counter; if the package lookup fails, both counters are
            // read for UID 0.
            return TrafficStats.getUidRxBytes(getUid(context)) + TrafficStats.getUidTxBytes(getUid(context))
        }

        /**
         * 获取当前总流量
         */
        fun getTraffic(): Long {
            return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        }

        /**
         * 获取总的网速
         * @param   trafficNow  这一次回调的流量
         * @param   trafficLast  上一次回调的流量
         * @param   timeNow    这一次回调的时间
         * @param   timeLast 上一次回调的时间
         *
         * @return  Pair<Double,String>  first:速度数值 second: 单位字符串
         */
        fun getMobileSpeed(
            trafficNow: Long,
            trafficLast: Long,
            timeNow: Long,
            timeLast: Long
        ): Pair<Double, String> {

            // Dividing by 1000 treats the timestamps as milliseconds, giving a per-second rate;
            // for example, 500000 bytes over 2000 ms is 250000 B/s, which falls in the KB/s branch
            // as about 244.14.
            val speedTime = (timeNow - timeLast).toDouble() / 1000
            val speedTraffic = (trafficNow - trafficLast).toDouble() / speedTime
            return when {
                speedTraffic < 1024 -> {
                    Pair(speedTraffic, "B/s")
                }
                speedTraffic < 1024 * 1024 -> {
                    Pair(speedTraffic / 1024, "KB/s")
                }
                else -> {
                    Pair((speedTraffic / 1024) / 1024, "MB/s")
                }
            }
        }



        /**
         * 获取流量数值字符串(保留两位小数)
         * @param   dataBytes  流量大小
         *
         * @return  String  数值加单位
         */
        fun getTrafficString(dataBytes: Long): String {
            //流量数字
            var data = 0.0
            //流量单位
            var unit: String = "B"

            val df = DecimalFormat("0.00")

            // The thresholds are powers of 1024, and each branch converts with the matching unit,
            // so 1536 bytes gives 1.50KB; the TB threshold needs a Long literal because 1024 to
            // the fourth power overflows Int.
            when {
                dataBytes < 1024 -> {
                    unit = "B"
                    data = dataBytes.toDouble()
                }
                dataBytes < 1024 * 1024 -> {
                    unit = "KB"
                    data = ConvertUtils.byte2MemorySize(dataBytes, MemoryConstants.KB)
                }
                dataBytes < 1024 * 1024 * 1024 -> {
                    unit = "MB"
                    data = ConvertUtils.byte2MemorySize(dataBytes, MemoryConstants.MB)
                }
                dataBytes < 1024L * 1024 * 1024 * 1024 -> {
                    unit = "GB"
                    data = ConvertUtils.byte2MemorySize(dataBytes, MemoryConstants.GB)
                }
                else -> {
                    // The TB value comes from converting to GB and then dividing by a further
                    // 1024.
                    unit = "TB"
                    data =
                        ConvertUtils.byte2MemorySize(dataBytes, MemoryConstants.GB) / 1024
                }
            }
            return "${df.format(data)}${unit}"
        }

        fun getUid(context: Context): Int {
            try {
                val packageManager = context.packageManager
                val applicationInfo =
                    packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                return applicationInfo.uid
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // This is reached only when the package lookup throws NameNotFoundException, and 0 is
            // returned as the UID.
            return 0
        }
    }

}
