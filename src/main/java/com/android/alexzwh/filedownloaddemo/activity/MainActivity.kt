/*
 * Drives continuous network traffic from the device, either by downloading a user-entered URL over
 * and over or by repeating speedtest download or upload sessions, and shows live speed and
 * traffic. Timer tasks, the call-state listener, the downloader and the speedtest callbacks post
 * message codes to one main-looper handler, and that handler restarts, stops or refreshes the
 * connection. startConnect picks a path from the checked radio button. updateUIAfterStart starts
 * the timers and locks mode selection, and updateUIAfterStop undoes both. connectMode decides how
 * stopConnect stops. Total traffic, reconnect speed and saved URLs persist through SPUtils. A
 * partial wake lock, a keep-screen-on flag and automatic rejection of ringing calls keep a session
 * running.
 */
package com.android.alexzwh.filedownloaddemo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.lezhi.speedtest.stsdk.SpeedtestCallback
import cn.lezhi.speedtest.stsdk.SpeedtestInterface
import cn.lezhi.speedtest.stsdk.unit.SpeedUnit

import com.android.alexzwh.filedownloaddemo.OkHttpDownloader
import com.android.alexzwh.filedownloaddemo.R
import com.android.alexzwh.filedownloaddemo.Version
import com.android.alexzwh.filedownloaddemo.utils.BmobUtils
import com.android.alexzwh.filedownloaddemo.utils.MyUtils
import com.android.alexzwh.filedownloaddemo.utils.NetworkUtils
import com.android.alexzwh.filedownloaddemo.utils.TelephonyUtils
import com.android.alexzwh.filedownloaddemo.utils.VersionUtils
import com.blankj.utilcode.constant.MemoryConstants
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

/**
 * The activity is never finished by the back key. It outlives its UI in the background until the
 * system destroys it, and onDestroy then tears down every running component.
 */
class MainActivity : AppCompatActivity() {

    val TAG = MainActivity::class.java.simpleName

    /**
     * Handler message codes. They share the what space with OkHttpDownloader's MSG_OKHTTP_* codes
     * in the same when, so a duplicate value would send a downloader message to the wrong branch.
     */
    private val MSG_RECONNECT = 1001
    private val MSG_UPDATE_SPEED_AND_TRAFFIC = 1002
    private val MSG_SERVICE_FINISH = 1003
    private val MSG_SPEEDTEST_FINISH = 1004 //speedtest结束
    private val MSG_SPEEDTEST_FAIL = 1005

    /**
     * connectMode holds one of these values. The radio listeners and the URL list click set it.
     * Only stopConnect and the MSG_RECONNECT branch read it; startConnect reads the radio buttons
     * instead.
     */
    private val MODE_CUSTOM_URL = 1 //自定义地址下载
    private val MODE_SPEEDTEST_DOWNLOAD = 2 //speedtest下载
    private val MODE_SPEEDTEST_UPLOAD = 3 //speedtest上传

    private var connectMode = MODE_CUSTOM_URL //连接模式

    /**
     * Filled from connectUrlEt in startCustomUrlConnect just before saveConnectUrl uses it.
     */
    private var connectUrl = "" //连接地址

    /**
     * Previous sample for the speed calculation. lastTraffic counts bytes since baseTraffic was
     * taken, not since the current connection started.
     */
    private var lastTime = TimeUtils.getNowMills()
    private var lastTraffic = 0L
    /**
     * App traffic counter read once in onCreate and subtracted from each later reading. Every
     * traffic figure therefore counts from activity creation.
     */
    private var baseTraffic = 0L
    /**
     * Stamped by updateUIAfterStart at each start.
     */
    private var beginTime = 0L
    /**
     * Incremented on every MSG_RECONNECT, in any mode, and shown in reconnectTimesTv.
     */
    private var reconnectTimes = 0

    private val doubleFormat = DecimalFormat("0.00")

    /**
     * Pairs of (value, unit). CheckSpeedTimerTask compares the unit strings "B/s", "KB/s" and
     * "MB/s" literally. currentSpeed is first set by the update task, which fires with zero delay,
     * well before the check task's first 30 s run reads it.
     */
    lateinit private var currentSpeed: Pair<Double, String>
    lateinit private var reConnectSpeed: Pair<Double, String>

    /**
     * Also used by CallStateListener to reach the call-ending interface.
     */
    var telMgr: TelephonyManager? = null
    private val callStateListener = CallStateListener()

    //最大连接流量（GB），0表示不限制
    var maxTraffic = 0.0

    /**
     * Acquired in onCreate and released in onDestroy. PARTIAL keeps the CPU running while the
     * screen is off.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * A cancelled Timer cannot schedule again, and a TimerTask can be scheduled only once.
     * cancelTimerTask therefore nulls all three, and startTimerTask rebuilds any that are null.
     */
    private var timer: Timer? = Timer()
    private var checkSpeedTimerTask: TimerTask? = CheckSpeedTimerTask()
    private var updateSpeedAndTrafficTimerTask: TimerTask? = UpdateSpeedAndTrafficTimerTask()

    /**
     * 标志位
     * 0：speedtest结束后重新开始连接
     * 1：speedtest结束后停止连接
     */
    private var speedtestStopFlag = 0

    /**
     * Replaced with a new instance at every custom-URL start and every update download. The
     * isInitialized checks guard the calls made before the first start.
     */
    lateinit var okHttpDownloader: OkHttpDownloader

    /**
     * Built once by initPopupWindow. It lists the saved URLs through rvAdapter.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Passed to rvAdapter as its data. Entries are added from SPUtils "custom_urls" and by
     * saveConnectUrl, and removed by the row delete button.
     */
    private val customUrlList: MutableList<String> = mutableListOf()

    /**
     * Constructed with the activity before onCreate runs. destroy() is called after each finished
     * session and again in onDestroy.
     */
    private val speedtestInterface: SpeedtestInterface =
        SpeedtestInterface(this, MyUtils.SPEEDTEST_APPID, MyUtils.SPEEDTEST_KEY)

    /**
     * Each row shows one URL and registers its delete button for child clicks. Those clicks are
     * handled in initRecyclerView.
     */
    private val rvAdapter =
        object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_rv_url, customUrlList) {
            // item may be null. It is passed to setText as is.
            override fun convert(helper: BaseViewHolder, item: String?) {
                helper.setText(R.id.item_rv_url_tv, item)
                    .addOnClickListener(R.id.item_rv_delete_btn)
            }
        }
    /**
     * Set true when a connection starts and false only in updateUIAfterStop. It blocks a second
     * start, keeps startTimerTask from scheduling twice, and gates reconnects after a call.
     */
    var isConnecting: Boolean = false

    /**
     * Registered in onCreate and unregistered in onDestroy. It restarts the connection when a call
     * ends and rejects incoming calls while ringing.
     */
    inner class CallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phone: String?) {
            when (state) {
                // 无任何状态时
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Returning to idle while connected posts a reconnect. An idle state reported
                    // before any start does nothing because isConnecting is still false.
                    if (isConnecting) {
                        handler.sendEmptyMessage(MSG_RECONNECT)
                    }
                }
                // 来电响铃时挂断电话
                TelephonyManager.CALL_STATE_RINGING -> {
                    try {
                        telMgr?.run {
                            // The call-ending interface comes from TelephonyUtils. Any exception
                            // from getting it or from endCall is logged and swallowed, so the call
                            // simply keeps ringing.
                            val iTelephony = TelephonyUtils.getITelephony(this)
                            iTelephony.endCall()
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, e.message)
                    }
                }

                // 接听来电
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    LogUtils.i(TAG, "接听来电：$phone")
                }
            }
            super.onCallStateChanged(state, phone)
        }
    }

    /**
     * Bound to the main looper, so every branch runs on the UI thread and may touch views. Timer
     * tasks and SDK callbacks post here instead of touching the UI themselves.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            when (msg?.what) {
                MSG_RECONNECT -> {
                    LogUtils.e(TAG, "连接异常，重新开始连接")
                    //根据连接方式重新连接
                    if (connectMode == MODE_CUSTOM_URL) {
                        stopConnect()
                        startConnect()
                    }
                    reconnectTimes++
                    findViewById<TextView>(R.id.reconnectTimesTv).text =
                        getString(R.string.reconnect_times, reconnectTimes)
                }
                MSG_UPDATE_SPEED_AND_TRAFFIC -> {
                    updateSpeedAndTraffic()
                }
                MSG_SPEEDTEST_FINISH -> {
                    // Flag 0 loops another session; flag 1 ends it because stopConnect was called
                    // during the session. The reset afterwards makes the next session loop again
                    // by default.
                    when (speedtestStopFlag) {
                        0 -> {
                            startConnect()
                        }
                        1 -> {
                            updateUIAfterStop()
                        }
                    }
                    speedtestStopFlag = 0
                }
                MSG_SPEEDTEST_FAIL -> {
                    // In speedtest modes stopConnect only sets the flag to 1. The FINISH posted
                    // next then takes the stop path through updateUIAfterStop.
                    stopConnect()
                    //出错后不会再有结束消息，由这条消息按停止标志结束连接
                    sendEmptyMessage(MSG_SPEEDTEST_FINISH)
                }
                MSG_SERVICE_FINISH -> {

                }
                // A failed download does not retry. The connection stops and the user has to press
                // start again.
                OkHttpDownloader.MSG_OKHTTP_FAIL -> {
                    LogUtils.e(TAG, "连接失败，停止连接")
                    ToastUtils.showLong("连接失败！")
                    stopConnect()
                }
                // Each completed download immediately starts another on the same downloader
                // instance. This is what keeps custom-URL traffic continuous.
                OkHttpDownloader.MSG_OKHTTP_FINISH -> {
                    LogUtils.i(TAG, "本次连接完成，开始新一次连接")
                    okHttpDownloader.startDownload()
                }
                // Reached after the update package download begun in checkVersionUpdate completes.
                OkHttpDownloader.MSG_OKHTTP_APK_FINISH -> {
                    VersionUtils.installApk(this@MainActivity)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Must be read before any connection starts so the first tick computes a near-zero delta.
        baseTraffic = NetworkUtils.getSelfTraffic(this)

        //电源管理
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The tag string only identifies the lock. Release happens in onDestroy, so the lock is
        // held for the activity's whole lifetime.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "filedownloaddemo:mywakelocktag")
        wakeLock.acquire()

        //电话管理
        telMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Must be undone in onDestroy, which unregisters with LISTEN_NONE.
        telMgr?.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        //初始化控件
        initViews()

        //版本更新检测
        checkVersionUpdate()
    }

    override fun onDestroy() {
        // okHttpDownloader exists only after a custom-URL start or an update download. Without
        // this check the lateinit access would throw.
        if (this::okHttpDownloader.isInitialized) {
            okHttpDownloader.stopDownload()
        }
        speedtestInterface.destroy()
        cancelTimerTask()
        telMgr?.listen(callStateListener, PhoneStateListener.LISTEN_NONE)

        wakeLock.release()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.i(TAG, "$requestCode, $resultCode")
        // Install proceeds only for an OK result on the install-permission request. Any other
        // combination, including unrelated request codes, shows the permission toast.
        if (resultCode == Activity.RESULT_OK && requestCode == VersionUtils.REQUEST_INSTALL_PERMISSION) {
            VersionUtils.installApk(this)
        } else {
            LogUtils.e(TAG, "未获取安装未知应用权限")
            ToastUtils.showLong("请允许安装未知应用")
        }
    }

    /**
     * 重写返回键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back moves the task to the background instead of finishing, so connections and timers
        // keep running. onBackPressed below does the same for the other back path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onBackPressed() {
        moveTaskToBack(true)
    }


    /**
     * 点击所有View控件后判断是否需要隐藏键盘
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            // isShouldHideKeyboard returns true only for an EditText, so view is non-null whenever
            // the !! is reached.
            if (isShouldHideKeyboard(view, ev)) {
                //隐藏键盘
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 判断是否应该隐藏键盘
     * @param v : 当前获得焦点的view控件
     * @return true表示焦点在输入框且点击位置在输入框外，应隐藏键盘
     */
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        // The check uses the field's window position and strict bounds. For example, a field at
        // (100,200) sized 300x50 keeps the keyboard for a touch at (150,220). A touch at (150,260)
        // or exactly on an edge hides it.
        if (v is EditText) {
            val leftTop = intArrayOf(0, 0)
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.height
            val right = left + v.width
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        return false
    }

    /**
     * 检查版本更新
     */
    private fun checkVersionUpdate() {
        val localApkFile = VersionUtils.localApkFile
        // A local APK newer than the installed app triggers an install prompt, and the method
        // returns without asking the server. An older or equal file is deleted, and the remote
        // check runs.
        if (FileUtils.isFileExists(localApkFile)) {
            LogUtils.i(TAG, "本地有apk文件")
            if (VersionUtils.getLocalApkVersion(this) > AppUtils.getAppVersionCode()) {
                LogUtils.i(TAG, "本地apk文件版本较高，询问是否安装")
                val dialog = AlertDialog.Builder(this)
                    .setTitle("新版本提示")
                    .setMessage("本地有新版本APK文件，是否安装？")
                    .setPositiveButton("是") { _, _ ->
                        VersionUtils.installApk(this)
                    }
                    .setNegativeButton("否", null)
                    .setCancelable(false)
                    .create()
                dialog.show()
                return
            } else {
                LogUtils.i(TAG, "本地apk文件版本较低，删除文件")
                FileUtils.delete(localApkFile)
            }
        }
        VersionUtils.getRemoteVersion(object : FindListener<Version>() {
            override fun done(versionList: MutableList<Version>?, exception: BmobException?) {
                if (exception == null) {
                    // Only the first returned record is compared with the installed version code.
                    val remoteVersionCode = versionList?.get(0)?.versionCode!!
                    if (remoteVersionCode > AppUtils.getAppVersionCode()) {
                        val version = versionList[0]
                        VersionUtils.APK_URL = version.versionUrl
                        val dialog: AlertDialog = AlertDialog.Builder(this@MainActivity)
                            .setTitle("新版本提示")
                            .setMessage(version.versionInfo)
                            .setPositiveButton("更新") { _, _ ->
                                PermissionUtils.permission(PermissionConstants.STORAGE)
                                    .callback(object : PermissionUtils.SimpleCallback {
                                        override fun onGranted() {
                                            LogUtils.i(TAG, "开始下载更新包")
                                            // The update download goes through the same handler,
                                            // so its completion reaches the MSG_OKHTTP_APK_FINISH
                                            // branch and triggers install.
                                            okHttpDownloader = OkHttpDownloader(VersionUtils.APK_URL, handler)
                                            isConnecting = true
                                            okHttpDownloader.startDownload()
                                            updateUIAfterStart()
                                        }

                                        override fun onDenied() {
                                            LogUtils.e(TAG, "未获取权限！")
                                            ToastUtils.showShort("请获取存储权限！")
                                        }
                                    })
                                    .request()
                            }
                            .setNegativeButton("取消", null)
                            .setCancelable(false)
                            .create()
                        dialog.show()
                    }
                } else {
                    LogUtils.e(TAG, exception.message)
                }
            }

        })
    }

    /**
     * 初始化控件
     */
    private fun initViews() {
        //初始化版本号
        findViewById<TextView>(R.id.versionTv).text =
            getString(R.string.version_name, AppUtils.getAppVersionName())
        //初始化总流量
        val totalBytesLong = SPUtils.getInstance().getLong("traffic", 0)
        // "traffic" is the running total that updateSpeedAndTraffic adds to on every tick, across
        // sessions.
        findViewById<TextView>(R.id.totalTrafficTv).text =
            getString(R.string.total_traffic, NetworkUtils.getTrafficString(totalBytesLong))

        //初始化重连速度
        val reConnectSpeedValue = SPUtils.getInstance().getFloat("reconnect_speed", 100.0F)
        val reConnectSpeedUnit = SPUtils.getInstance().getString("reconnect_speed_unit", "KB/s")
        // Defaults to 100 KB/s when nothing is saved. The field and unit button show the saved
        // pair until the next custom start saves new ones.
        reConnectSpeed = Pair(reConnectSpeedValue.toDouble(), reConnectSpeedUnit)
        findViewById<EditText>(R.id.reconnectSpeedEt).setText(reConnectSpeed.first.toString())
        findViewById<Button>(R.id.reconnectSpeedBtn).text = reConnectSpeed.second

        //获取历史自定义地址列表
        rvAdapter.data.addAll(SPUtils.getInstance().getStringSet("custom_urls").toMutableList())

        //获取上次模式
        val mode = SPUtils.getInstance().getInt("last_mode", 0)
        // Values 0, 1 and 2 check one of the three buttons. Any other value leaves all three
        // unchecked, so startConnect would do nothing.
        when (mode) {
            0 -> findViewById<RadioButton>(R.id.customUrlRadioBtn).isChecked = true
            1 -> findViewById<RadioButton>(R.id.speedtestDownloadRadioBtn).isChecked = true
            2 -> findViewById<RadioButton>(R.id.speedtestUploadRadioBtn).isChecked = true
        }

        //初始化radioButton
        initRadioBtns()

        //初始化popupWindow
        initPopupWindow()

        //开始按钮
        findViewById<Button>(R.id.startBtn).setOnClickListener {
            LogUtils.i(TAG, "按下开始按钮")
            // Ignored while connecting. The flag is cleared because a stop pressed while idle may
            // have left it at 1, which would end the next speedtest after one session.
            if (isConnecting) return@setOnClickListener
            //未连接时按下的停止不会让本次开始的speedtest只跑一次
            speedtestStopFlag = 0
            startConnect()
        }

        //停止按钮
        findViewById<Button>(R.id.stopBtn).setOnClickListener {
            LogUtils.i(TAG, "按下停止按钮")
            stopConnect()
        }

        //上传日志
        findViewById<Button>(R.id.uploadLogBtn).setOnClickListener {
            LogUtils.i(TAG, "按下上传日志按钮")
            uploadLogClick()
        }

        //重新连接速度单位按钮
        findViewById<Button>(R.id.reconnectSpeedBtn).setOnClickListener {
            LogUtils.i(TAG, "按下重新连接速度按钮")
            // Toggles between the two units CheckSpeedTimerTask knows. The choice is stored only
            // when saveReconnectSpeed runs at the next custom-URL start.
            if (findViewById<Button>(R.id.reconnectSpeedBtn).text == "KB/s") {
                findViewById<Button>(R.id.reconnectSpeedBtn).text = "MB/s"
            } else {
                findViewById<Button>(R.id.reconnectSpeedBtn).text = "KB/s"
            }
        }

        // 监听最大连接流量框
        findViewById<EditText>(R.id.maxTrafficEt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // An empty field leaves maxTraffic unchanged. Only an entered 0 turns the limit
                // off.
                if (s!!.isNotEmpty()) {
                    //输入还不是数字时（如只有“.”）保持原值
                    maxTraffic = s.toString().toDoubleOrNull() ?: maxTraffic
                }
            }
        })

        //点击会自动收起键盘
        KeyboardUtils.clickBlankArea2HideSoftInput()
        //监听软键盘消失变化
        KeyboardUtils.registerSoftInputChangedListener(this) {
            //如果软键盘消失了
            if (it == 0) {
                // A keyboard height of 0 means it was hidden. Focus is then dropped from both
                // input fields.
                LogUtils.i(TAG, "最大流量：$maxTraffic")
                findViewById<EditText>(R.id.connectUrlEt).clearFocus()
                findViewById<EditText>(R.id.maxTrafficEt).clearFocus()
            }
        }
    }

    /**
     * 用户自定义连接
     */
    private fun startCustomUrlConnect() {
        // A downloader with a live call means a download is running, so a second start is ignored.
        if (this::okHttpDownloader.isInitialized && okHttpDownloader.call != null) {
            return
        }
        if (isConnecting) return
        val connectUrlEt = findViewById<EditText>(R.id.connectUrlEt)
        // Empty input and input that fails the URL pattern both stop here with a toast, before any
        // state changes.
        if (connectUrlEt.text.isNullOrEmpty()) {
            LogUtils.e(TAG, "自定义连接地址为空")
            ToastUtils.showShort("请输入连接地址！")
            return
        } else if (!RegexUtils.isURL(findViewById<EditText>(R.id.connectUrlEt).text)) {
            LogUtils.e(TAG, "自定义连接地址不合法")
            ToastUtils.showShort("请输入合法的连接地址！")
            return
        }

        connectUrl = findViewById<EditText>(R.id.connectUrlEt).text.toString()

        //新建下载器
        okHttpDownloader = OkHttpDownloader(connectUrl, handler)
        okHttpDownloader.mDownloadUrl = connectUrl

        //保存URL
        saveConnectUrl()
        //保存速度
        saveReconnectSpeed()

        // Order matters. updateUIAfterStart schedules the timers only while isConnecting is false,
        // so the flag is set after it.
        okHttpDownloader.startDownload()
        //UI更新
        updateUIAfterStart()
        isConnecting = true
    }

    /**
     * speedtest下载
     */
    private fun startSpeedtestDownload() {
        // Runs one download session. onStart starts the UI before setting isConnecting, so the
        // timers get scheduled. onEnd posts FINISH, which loops or stops according to
        // speedtestStopFlag.
        speedtestInterface.getDownload(object : SpeedtestCallback {
            override fun onStart() {
                LogUtils.i(TAG, "speedtest下载开始")
                updateUIAfterStart()
                isConnecting = true
            }

            override fun onProcess(nowRate: Double) {

            }

            override fun onEnd(averageRate: Double) {
                LogUtils.i(TAG, "speedtest下载结束")
                handler.sendEmptyMessage(MSG_SPEEDTEST_FINISH)
                speedtestInterface.destroy()
            }

            // An error is followed by no end callback. MSG_SPEEDTEST_FAIL stops the session and
            // posts the FINISH itself.
            override fun onError(it: Throwable?) {
                LogUtils.e(TAG, it?.message)
                ToastUtils.showLong("speedtest异常：${it?.message}")
                handler.sendEmptyMessage(MSG_SPEEDTEST_FAIL)
            }
        }, SpeedUnit.MBps)
    }

    /**
     * speedtest上传
     */
    private fun startSpeedtestUpload() {
        // Mirrors startSpeedtestDownload for upload. It shares the same stop flag and the same
        // FINISH and FAIL handling.
        speedtestInterface.getUpload(object : SpeedtestCallback {
            override fun onStart() {
                LogUtils.i(TAG, "speedtest上传开始")
                updateUIAfterStart()
                isConnecting = true
            }

            override fun onProcess(nowRate: Double) {

            }

            override fun onEnd(averageRate: Double) {
                LogUtils.i(TAG, "speedtest上传结束")
                handler.sendEmptyMessage(MSG_SPEEDTEST_FINISH)
                speedtestInterface.destroy()
            }

            override fun onError(it: Throwable?) {
                LogUtils.e(TAG, it?.message)
                ToastUtils.showLong("speedtest异常：${it?.message}")
                handler.sendEmptyMessage(MSG_SPEEDTEST_FAIL)
            }
        }, SpeedUnit.MBps)
    }

    /**
     * 开始连接
     */
    private fun startConnect() {
        // Chooses by the checked radio button, testing download, then upload, then custom. With
        // none checked, nothing starts.
        when {
            findViewById<RadioButton>(R.id.speedtestDownloadRadioBtn).isChecked -> {
                startSpeedtestDownload()
            }
            findViewById<RadioButton>(R.id.speedtestUploadRadioBtn).isChecked -> {
                startSpeedtestUpload()
            }
            findViewById<RadioButton>(R.id.customUrlRadioBtn).isChecked -> {
                startCustomUrlConnect()
            }
        }
    }

    /**
     * 停止连接
     */
    private fun stopConnect() {
        // Custom mode stops at once. Speedtest modes only mark the flag, so the running session
        // completes and MSG_SPEEDTEST_FINISH ends the loop. An uninitialised downloader leaves the
        // custom branch doing nothing.
        when (connectMode) {
            MODE_CUSTOM_URL -> {
                if (this::okHttpDownloader.isInitialized) {
                    okHttpDownloader.stopDownload()
                    updateUIAfterStop()
                }
            }
            MODE_SPEEDTEST_DOWNLOAD, MODE_SPEEDTEST_UPLOAD -> {
                speedtestStopFlag = 1
            }
        }
    }

    /**
     * 上传日志
     */
    private fun uploadLogClick() {
        // The upload runs only after the confirm button is pressed.
        val dialog = AlertDialog.Builder(this)
            .setMessage("确认上传日志吗？")
            .setPositiveButton("确认") { _, _ ->
                BmobUtils.uploadLog()
            }
            .setNegativeButton("取消", null)
            .create()
        dialog.show()
    }

    /**
     * 开始后更新UI
     */
    fun updateUIAfterStart() {
        //记录开始时间
        beginTime = TimeUtils.getNowMills()
        //显示开始时间
        findViewById<TextView>(R.id.beginTimeTv).text =
            getString(R.string.begin_time, TimeUtils.getNowString())

        // Locks mode, URL and start controls for the whole session. updateUIAfterStop unlocks
        // them.
        disableRadioBtns() // 不可切换模式
        startTimerTask()
    }

    /**
     * 关闭服务后更新UI
     */
    private fun updateUIAfterStop() {
        //停止计时器
        cancelTimerTask()
        // Also re-enables the URL field, which disableRadioBtns turned off. isConnecting is
        // cleared last, so a new start can schedule timers again.
        findViewById<TextView>(R.id.currentSpeedTv).text =
            getString(R.string.current_speed, "不在连接中")
        findViewById<EditText>(R.id.connectUrlEt).isEnabled = true
        enableRadioBtns()
        isConnecting = false
    }

    /**
     * 更新当前速度和流量
     */
    private fun updateSpeedAndTraffic() {
        //更新最大流量
        if (maxTraffic != 0.0 && ConvertUtils.byte2MemorySize(
                lastTraffic,
                MemoryConstants.GB
            ) >= maxTraffic
        ) {
            // Checks the previous tick's total. With a limit of 1.0, lastTraffic of 1073741824
            // bytes converts to 1.0 GB, reaches the limit, and stops the connection. The limit and
            // field are cleared so the stop fires once.
            LogUtils.i(TAG, "流量已达上限（${maxTraffic}GB），停止连接")
            maxTraffic = 0.0
            findViewById<EditText>(R.id.maxTrafficEt).setText("")
            stopConnect()
        }

        //流量只读一次，两次读取之间的流量不会漏计
        val nowTraffic = NetworkUtils.getSelfTraffic(this) - baseTraffic
        // Delta since the last tick. Readings of 5000000 and then 5600000 bytes add 600000 to the
        // persistent total.
        val betweenTraffic =
            nowTraffic - lastTraffic
        val totalTrafficLong = SPUtils.getInstance().getLong("traffic")
        SPUtils.getInstance().put("traffic", totalTrafficLong + betweenTraffic)

        // Speed comes from the traffic delta over the time delta between ticks. NetworkUtils
        // chooses the unit string.
        currentSpeed = NetworkUtils.getMobileSpeed(
            trafficNow = nowTraffic,
            trafficLast = lastTraffic,
            timeNow = TimeUtils.getNowMills(),
            timeLast = lastTime
        )

        findViewById<TextView>(R.id.currentSpeedTv).text =
            getString(R.string.current_speed, "${doubleFormat.format(currentSpeed.first)}${currentSpeed.second}")

        // Reference point for the next tick. lastTraffic also feeds the next limit check.
        lastTime = TimeUtils.getNowMills()
        lastTraffic = nowTraffic
        findViewById<TextView>(R.id.currentTrafficTv).text =
            getString(R.string.current_traffic, NetworkUtils.getTrafficString(lastTraffic))
    }

    /**
     * 保存连接地址（只保存Radio选中状态下的）
     */
    private fun saveConnectUrl() {
        // Only saves when custom mode is checked. A URL already in the list returns before the
        // saved set is rewritten.
        if (!findViewById<RadioButton>(R.id.customUrlRadioBtn).isChecked) {
            return
        }
        if (rvAdapter.data.isEmpty()) {
            rvAdapter.data.add(connectUrl)
        } else {
            for (item in rvAdapter.data) {
                if (item == connectUrl) {
                    return
                }
            }
            rvAdapter.data.add(connectUrl)
        }
        SPUtils.getInstance().put("custom_urls", rvAdapter.data.toSet())
    }

    /**
     * 保存连接速度
     */
    private fun saveReconnectSpeed() {
        //输入为空或不是数字时保持原速度
        reConnectSpeed = Pair(findViewById<EditText>(R.id.reconnectSpeedEt).text.toString().toDoubleOrNull() ?: reConnectSpeed.first, findViewById<Button>(R.id.reconnectSpeedBtn).text.toString())
        // Stored as a float and read back as a float in initViews.
        SPUtils.getInstance().put("reconnect_speed", reConnectSpeed.first.toFloat())
        SPUtils.getInstance().put("reconnect_speed_unit", reConnectSpeed.second)
    }

    /**
     * 开始计时器
     */
    private fun startTimerTask() {
        LogUtils.i(TAG, "开启计时器")
        // Rebuilds whatever cancelTimerTask nulled. It schedules only when not yet connecting, so
        // each session gets one pair of tasks: updates every 500 ms from now, and a speed check
        // first at 30 s and then every 30 s.
        if (timer == null) {
            timer = Timer()
        }

        if (updateSpeedAndTrafficTimerTask == null) {
            updateSpeedAndTrafficTimerTask = UpdateSpeedAndTrafficTimerTask()
        }

        if (checkSpeedTimerTask == null) {
            checkSpeedTimerTask = CheckSpeedTimerTask()
        }

        if (!isConnecting) {
            timer?.schedule(updateSpeedAndTrafficTimerTask, 0, 500)
            timer?.schedule(checkSpeedTimerTask, 30000, 30000)
        }
    }

    /**
     * 取消计时器
     */
    private fun cancelTimerTask() {
        LogUtils.i(TAG, "取消计时器")
        // Called on every stop and in onDestroy. A repeated call finds nulls and only logs.
        checkSpeedTimerTask?.cancel()
        checkSpeedTimerTask = null

        updateSpeedAndTrafficTimerTask?.cancel()
        updateSpeedAndTrafficTimerTask = null

        timer?.cancel()
        timer = null
    }

    /**
     * 恢复选择模式
     */
    private fun enableRadioBtns() {
        // Re-enables the start button along with the mode buttons.
        findViewById<RadioButton>(R.id.speedtestDownloadRadioBtn).isEnabled = true
        findViewById<RadioButton>(R.id.speedtestUploadRadioBtn).isEnabled = true
        findViewById<RadioButton>(R.id.customUrlRadioBtn).isEnabled = true
        this.findViewById<Button>(R.id.startBtn).isEnabled = true
    }

    /**
     * 禁止选择模式
     */
    private fun disableRadioBtns() {
        // Also disables the URL field and the start button, so nothing can change or restart
        // mid-session.
        findViewById<EditText>(R.id.connectUrlEt).isEnabled = false
        findViewById<RadioButton>(R.id.speedtestDownloadRadioBtn).isEnabled = false
        findViewById<RadioButton>(R.id.speedtestUploadRadioBtn).isEnabled = false
        findViewById<RadioButton>(R.id.customUrlRadioBtn).isEnabled = false
        this.findViewById<Button>(R.id.startBtn).isEnabled = false
    }


    /**
     * 检查连接状态Task
     */
    inner class CheckSpeedTimerTask : TimerTask() {
        /**
         * Runs on the timer thread and only posts, so the reconnect happens on the UI thread. With
         * a 100 KB/s threshold, 80 KB/s or any B/s value reconnects and 1.2 MB/s does not. With 2
         * MB/s, 900 KB/s or 1.5 MB/s reconnects.
         */
        override fun run() {
            LogUtils.i(
                TAG,
                "检查连接状态：当前速度 ${String.format("%.1f", currentSpeed.first)}${currentSpeed.second}" +
                        "，重新连接速度 ${String.format("%.1f", reConnectSpeed.first)}${reConnectSpeed.second}"
            )
            when (reConnectSpeed.second) {
                "KB/s" -> {
                    if (currentSpeed.second == "B/s" ||
                        (currentSpeed.second == "KB/s" && currentSpeed.first < reConnectSpeed.first)
                    ) {
                        handler.sendEmptyMessage(MSG_RECONNECT)
                    }
                }
                else -> {
                    if (currentSpeed.second == "B/s" ||
                        currentSpeed.second == "KB/s" ||
                        (currentSpeed.second == "MB/s" && currentSpeed.first < reConnectSpeed.first)
                    ) {
                        handler.sendEmptyMessage(MSG_RECONNECT)
                    }
                }
            }
        }
    }

    /**
     * 更新速度和流量Task
     */
    inner class UpdateSpeedAndTrafficTimerTask : TimerTask() {
        /**
         * Views cannot be touched from the timer thread, so the task only posts the refresh
         * message.
         */
        override fun run() {
            handler.sendEmptyMessage(MSG_UPDATE_SPEED_AND_TRAFFIC)
        }
    }

    /**
     * 初始化弹出窗口
     */
    private fun initPopupWindow() {
        // Created once. Its height is the screen height divided by 2.5, truncated, so a 2000 px
        // screen gives 800 px. Outside touches dismiss it, and the dismiss listener undoes the 0.5
        // background dim.
        if (this.popupWindow == null) {
            val view = View.inflate(this, R.layout.popup_window, null)
            val height = ScreenUtils.getScreenHeight()
            val popupWindow = PopupWindow(
                view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                (height / 2.5).toInt()
            )
            this.popupWindow = popupWindow

            popupWindow.isTouchable = true
            popupWindow.isOutsideTouchable = true
            //设置窗口的激活动画
            popupWindow.animationStyle = R.style.AnimPopupWindow
            popupWindow.setOnDismissListener {
                //pop消失后将背景透明度恢复为1
                MyUtils.darkenBackground(this, 1.0f)
            }

            val rv: RecyclerView = view.findViewById(R.id.popup_window_rv)
            initRecyclerView(rv)

            view.findViewById<Button>(R.id.popup_window_cancel_btn)
                .setOnClickListener {
                    KeyboardUtils.hideSoftInput(this)
                    popupWindow.dismiss()
                }

            // Clears and focuses the URL field so a new address can be typed, then closes the
            // list.
            view.findViewById<Button>(R.id.popup_window_new_url_btn)
                .setOnClickListener {
                    focusOnUrlEditText()
                    popupWindow.dismiss()
                }

        }
    }

    private fun focusOnUrlEditText() {
        findViewById<EditText>(R.id.connectUrlEt).isEnabled = true
        findViewById<EditText>(R.id.connectUrlEt).setText("")
        findViewById<EditText>(R.id.connectUrlEt).requestFocus()
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView(rv: RecyclerView) {
        rv.layoutManager = LinearLayoutManager(this)
        rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rv.itemAnimator = DefaultItemAnimator()
        // Deleting a row also rewrites the saved set, so the removal survives a restart.
        rvAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.item_rv_delete_btn -> {
                    adapter.remove(position)
                    SPUtils.getInstance().put("custom_urls", rvAdapter.data.toSet())
                }
            }
        }
        // Picking a row fills the URL field, switches to custom mode and closes the list. Nothing
        // starts until the start button is pressed.
        rvAdapter.setOnItemClickListener { adapter, view, position ->
            findViewById<EditText>(R.id.connectUrlEt).setText(adapter.data[position] as String)
            findViewById<EditText>(R.id.connectUrlEt).isEnabled = true
            connectMode = MODE_CUSTOM_URL
            popupWindow?.dismiss()
        }
        rv.adapter = rvAdapter
    }

    /**
     * 初始化radioButton和editText
     */
    private fun initRadioBtns() {
        // The three buttons uncheck each other by hand, so only one of them remains checked.
        // Choosing either speedtest mode disables the URL field.
        findViewById<RadioButton>(R.id.speedtestDownloadRadioBtn).setOnCheckedChangeListener { _, b ->
            if (b) {
                findViewById<RadioButton>(R.id.speedtestUploadRadioBtn).isChecked = false
                findViewById<RadioButton>(R.id.customUrlRadioBtn).isChecked = false
                findViewById<EditText>(R.id.connectUrlEt).isEnabled = false
                connectMode = MODE_SPEEDTEST_DOWNLOAD
            }
        }

        findViewById<RadioButton>(R.id.speedtestUploadRadioBtn).setOnCheckedChangeListener { _, b ->
            if (b) {
                findViewById<RadioButton>(R.id.speedtestDownloadRadioBtn).isChecked = false
                findViewById<RadioButton>(R.id.customUrlRadioBtn).isChecked = false
                findViewById<EditText>(R.id.connectUrlEt).isEnabled = false
                connectMode = MODE_SPEEDTEST_UPLOAD
            }
        }

        // With no saved URLs the field is cleared and focused for typing. Otherwise the saved list
        // pops up from the bottom over a dimmed background.
        findViewById<RadioButton>(R.id.customUrlRadioBtn).setOnCheckedChangeListener { _, b ->
            if (b) {
                findViewById<RadioButton>(R.id.speedtestDownloadRadioBtn).isChecked = false
                findViewById<RadioButton>(R.id.speedtestUploadRadioBtn).isChecked = false
                if (rvAdapter.data.isEmpty()) {
                    connectMode = MODE_CUSTOM_URL
                    findViewById<EditText>(R.id.connectUrlEt).isEnabled = true
                    findViewById<EditText>(R.id.connectUrlEt).setText("")
                    findViewById<EditText>(R.id.connectUrlEt).requestFocus()
                } else {
                    rvAdapter.notifyDataSetChanged()
                    popupWindow?.showAtLocation(
                        findViewById<View>(R.id.main_cl),
                        Gravity.BOTTOM,
                        0,
                        0
                    )
                    //设置Pop的背景透明度
                    MyUtils.darkenBackground(this@MainActivity, 0.5f)
                }
            }
        }

        // Whenever the URL field gains focus and saved URLs exist, the list is shown again.
        findViewById<EditText>(R.id.connectUrlEt).setOnFocusChangeListener { _, b ->
            if (b && rvAdapter.data.isNotEmpty()) {
                rvAdapter.notifyDataSetChanged()
                popupWindow?.showAtLocation(
                    findViewById<View>(R.id.main_cl),
                    Gravity.BOTTOM,
                    0,
                    0
                )
                //设置Pop的背景透明度
                MyUtils.darkenBackground(this@MainActivity, 0.5f)
            }
        }
    }

}
