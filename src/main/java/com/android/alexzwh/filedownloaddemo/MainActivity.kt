/*
 * Runs repeated file downloads to load the network, and tracks speed and traffic. The start button
 * takes a preset or typed URL, hands it to OkHttpDownloader and starts two timers. Every 2 s a
 * tick posts MSG_UPDATE to the main-thread handler, which computes the speed and adds the new
 * bytes to a total kept in SPUtils. Every 30 s a check compares that speed with the user's restart
 * threshold. The handler starts the next download when one finishes, and stops then starts again
 * after a slow check or when a call ends. The wake lock, call listener and timers are set up in
 * onCreate and released in onDestroy, while a popup list keeps earlier custom URLs.
 */
package com.android.alexzwh.filedownloaddemo

import android.app.AlertDialog
import android.content.Context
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
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.lezhi.speedtest.stsdk.PingCallback
import cn.lezhi.speedtest.stsdk.SpeedtestInterface
import cn.lezhi.speedtest.stsdk.bean.PingData

import com.android.alexzwh.filedownloaddemo.utils.BmobUtils
import com.android.alexzwh.filedownloaddemo.utils.MyUtils
import com.android.alexzwh.filedownloaddemo.utils.NetworkUtils
import com.android.alexzwh.filedownloaddemo.utils.TelephonyUtils
import com.blankj.utilcode.constant.MemoryConstants
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_main_old.*

class MainActivity : AppCompatActivity() {
    private val TAG = "MainActivity"

    // 消息类型
    private val MSG_REDOWNLOAD = 1001
    private val MSG_UPDATE = 1002
    private val MSG_SERVICE_FINISH = 1003

    // Preset download addresses: radioBtn1 selects testUrlSmall and radioBtn2 selects testUrlBig.
    private val testUrlSmall =
            "https://ghost.25pp.com/soft/pppc_setup/pphelper_5.9.7.4150_25pp_00018_1539073282_setup.exe"
    private val testUrlBig = "https://g37.gdl.netease.com/onmyoji_setup_9.7.0.zip"
    // URL of the current run, set from the chosen preset or from the validated custom text when
    // start is pressed.
    private var downloadUrl = testUrlBig

    // Backing list passed to rvAdapter. It holds earlier custom URLs, loaded from and saved to the
    // custom_download_urls key.
    private val customUrlList = mutableListOf<String>()
    private var popupWindow: PopupWindow? = null
    // True from start() until a finish, stop or failure. start() and startClick() return early
    // while it is set, and the call listener restarts only when it is true.
    private var isDownloading = false
    private var beginTime = 0L
    // Created up front and recreated by startTimerTask, because a cancelled Timer or TimerTask
    // cannot be scheduled again; cancelTimerTask nulls all three.
    private var timer: Timer? = Timer()
    private var checkDownloadTimerTask: TimerTask? = CheckDownloadTimerTask()
    private var updateTimerTask: TimerTask? = UpdateTimerTask()
    // Time in ms and traffic in bytes since baseTraffic at the previous update tick, which are the
    // baseline for the next speed figure.
    private var lastTime = TimeUtils.getNowMills()
    private var lastTraffic = 0L
    // Traffic limit in GB typed by the user. 0.0 means no limit, and update resets it to 0.0 once
    // the limit is reached.
    var maxTraffic = 0.0
    // Counter read once when the activity is built, so lastTraffic and the limit check count bytes
    // since then, not since the current start.
    private var baseTraffic = NetworkUtils.getTraffic()
    private var reDownloadTimes = 0
    // Restart threshold as a value and a unit, KB/s or MB/s. It is loaded in initViews, so it is
    // set before any check runs.
    private lateinit var reDownloadSpeed: Pair<Double, String>
    // Latest speed from NetworkUtils.getMobileSpeed as a value and a unit. The update tick first
    // sets it at 0 ms after start.
    private lateinit var currentSpeed: Pair<Double, String>

    private lateinit var speedtestInterface: SpeedtestInterface
    private lateinit var wakeLock: PowerManager.WakeLock
    var telMgr: TelephonyManager? = null
    private val callStateListener = CallStateListener()

    private val doubleFormat = DecimalFormat("0.00")

    // Lists saved custom URLs. Each row shows one URL and reports clicks on its delete button to
    // the child click listener set in initRecyclerView.
    private val rvAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_rv_url, customUrlList) {
        override fun convert(helper: BaseViewHolder, item: String?) {
            helper.setText(R.id.item_rv_url_tv, item)
                .addOnClickListener(R.id.item_rv_delete_btn)
        }
    }

    // Bound to the main looper, so messages from the timer thread and the downloader are handled
    // on the UI thread, where views can be touched.
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            when {
                // This handler is passed to OkHttpDownloader at construction. isDownloading is
                // cleared first because start() returns early while it is set. Timers and
                // beginTime keep running across repeated downloads.
                msg?.what == OkHttpDownloader.MSG_OKHTTP_FINISH -> {
                    LogUtils.i(TAG, "本次下载完成，开始新一次下载")
                    isDownloading = false
                    start()
                }

                // 重新下载
                msg?.what == MSG_REDOWNLOAD -> {
                    LogUtils.e(TAG, "下载异常，重新开始下载")
                    // Stops the download and timers, then goes through startClick, which resets
                    // beginTime and reschedules both timers when the downloader has no call left.
                    stopClick()
                    startClick()
                    reDownloadTimes++
                    reDownloadTimesTv.text = getString(R.string.re_download_times, reDownloadTimes)
                }

                msg?.what == MSG_UPDATE -> {
                    update()
                }

                // No action is taken for this message.
                msg?.what == MSG_SERVICE_FINISH -> {
                }

                // On failure the run ends: the flag, timers and buttons return to the stopped
                // state, and no retry is made.
                msg?.what == OkHttpDownloader.MSG_OKHTTP_FAIL -> {
                    stopClick()
                    ToastUtils.showLong("下载失败！")
                }
            }
        }
    }

    // Starts with testUrlBig. mDownloadUrl is set to the chosen URL before each start.
    private val okHttpDownloader = OkHttpDownloader(downloadUrl, handler)

    // Runs on the timer thread every 30 s and asks for a restart when the current speed is below
    // the threshold, comparing units before values.
    inner class CheckDownloadTimerTask : TimerTask() {
        override fun run() {
            LogUtils.i(
                    TAG, "检查下载状态：当前网速 ${String.format("%.1f", currentSpeed.first)}${currentSpeed.second}，" +
                            "重新下载网速 ${String.format("%.1f", reDownloadSpeed.first)}${reDownloadSpeed.second}"
            )
            // With a KB/s threshold, any B/s speed or a lower KB/s value restarts: 50 KB/s against
            // 100 KB/s restarts, and 2 MB/s does not. A MB/s threshold also restarts on any KB/s
            // speed, so 900 KB/s or 1.2 MB/s against 1.5 MB/s restarts. A unit not named here
            // never triggers a restart.
            if (reDownloadSpeed.second == "KB/s") {
                if (currentSpeed.second == "B/s" || (currentSpeed.second == "KB/s" && currentSpeed.first < reDownloadSpeed.first))
                    handler.sendEmptyMessage(MSG_REDOWNLOAD)
            } else {
                if (currentSpeed.second == "B/s" || currentSpeed.second == "KB/s" ||
                    (currentSpeed.second == "MB/s" && currentSpeed.first < reDownloadSpeed.first)
                )
                    handler.sendEmptyMessage(MSG_REDOWNLOAD)
            }
        }
    }

    // Every 2 s posts MSG_UPDATE, so update() runs on the main thread and not on the timer thread.
    inner class UpdateTimerTask : TimerTask() {
        override fun run() {
            handler.sendEmptyMessage(MSG_UPDATE)
        }
    }

    // Watches the call state once it is registered in onCreate. It ends ringing calls and, when
    // the line goes idle during a download, posts a restart.
    inner class CallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
            // 振铃：挂断来电
                TelephonyManager.CALL_STATE_RINGING -> {
                    // The call is ended through the object from TelephonyUtils.getITelephony. Any
                    // exception is only logged, and the download goes on.
                    try {
                        if (telMgr != null) {
                            val iTelephony = TelephonyUtils.getITelephony(telMgr!!)
                            iTelephony.endCall()
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, e.message)
                    }
                }

            // 通话中
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    LogUtils.i(TAG, "接听来电：$incomingNumber")
                }

            // 空闲
                TelephonyManager.CALL_STATE_IDLE -> {
                    // An idle state during a download posts MSG_REDOWNLOAD, so the run restarts
                    // after a call ends.
                    if (isDownloading) {
                        handler.sendEmptyMessage(MSG_REDOWNLOAD)
                    }
                }
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_old)

        // The screen stays on while the activity is shown, and the partial wake lock below keeps
        // the CPU running, so downloads and timers go on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        speedtestInterface = SpeedtestInterface(this@MainActivity, MyUtils.SPEEDTEST_APPID, MyUtils.SPEEDTEST_KEY)
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "filedownloaddemo:mywakelocktag"
        )
        // Held until onDestroy releases it.
        wakeLock.acquire()
        telMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telMgr?.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        initViews()
    }

    override fun onDestroy() {
        // Stops the download, timers and call listener, and releases the wake lock and the speed
        // test interface before the activity goes.
        okHttpDownloader.stopDownload()
        cancelTimerTask()
        telMgr?.listen(callStateListener, PhoneStateListener.LISTEN_NONE)
        wakeLock.release()
        speedtestInterface.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back sends the task to the background instead of finishing, so the activity and its
        // download keep running; onBackPressed does the same.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true)
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    // On each touch down, hides the soft keyboard when the focused view is an EditText and the
    // touch lies outside it. The event is still dispatched as usual.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // 获得当前正在看的view
            val view = currentFocus
            // 判断点击的是否为EditText，如果不是则隐藏键盘
            if (isShouldHideKeyboard(view, ev)) {
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(view!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // Compares the touch point with the view's bounds in window coordinates. The test is strict,
    // so with left 100 and width 200 a touch at x 300 counts as outside. A view that is not an
    // EditText, or null, never hides the keyboard.
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        if (v is EditText) {
            val l = intArrayOf(0, 0)
            v.getLocationInWindow(l)
            val left = l[0]
            val top = l[1]
            val bottom = top + v.height
            val right = left + v.width
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }

    // 按下开始按钮
    private fun startClick() {
        // Returns while a call exists or a download is flagged, so repeated clicks or restarts do
        // not start a second run.
        if (okHttpDownloader.call != null || isDownloading) return
        beginTime = TimeUtils.getNowMills()
        beginTimeTv.text = getString(R.string.begin_time, TimeUtils.getNowString())
        start()
        // Timers start after the first download begins. The radio groups and the start button stay
        // locked until stopClick.
        startTimerTask()
        disableRadioBtns()
    }

    // Used by the first start and by the handler's finish branch, which loops downloads without
    // touching the timers.
    private fun start() {
        if (isDownloading) return
        isDownloading = true
        okHttpDownloader.startDownload()
    }

    // 按下停止按钮
    private fun stopClick() {
        // Clears the flag first, so the call listener and handler no longer see a running
        // download, then frees the UI for a new choice.
        isDownloading = false
        okHttpDownloader.stopDownload()
        cancelTimerTask()
        currentSpeedTv.text = getString(R.string.current_speed, "不在下载中")
        enableRadioBtns()
    }

    // Only the confirm button uploads the log; cancel just closes the dialog.
    private fun uploadLogClick() {
        val dialog = AlertDialog.Builder(this)
                .setMessage("确认上传日志吗？")
                .setPositiveButton("确认", { dialog, which -> BmobUtils.uploadLog() })
                .setNegativeButton("取消", null)
                .create()
        dialog.show()
    }

    private fun update() {
        // 看是否达到最大流量
        if (maxTraffic != 0.0 && ConvertUtils.byte2MemorySize(lastTraffic, MemoryConstants.GB) >= maxTraffic) {
            LogUtils.i(TAG, "流量已达上限（$maxTraffic" + "GB），停止下载")
            maxTraffic = 0.0
            maxTrafficEt.setText("")
            stopClick()
        }
        // Bytes received since the previous tick: traffic since baseTraffic minus what was already
        // counted. For example, with base 1000, current 5000 and lastTraffic 3000, this adds 1000
        // to the persisted total, so each byte is counted once.
        // The counter is read once, so no bytes fall between the total and lastTraffic.
        val nowTraffic = NetworkUtils.getTraffic() - baseTraffic
        val thisTraffic = nowTraffic - lastTraffic
        val totalTraffic = SPUtils.getInstance().getLong("traffic")
        SPUtils.getInstance().put("traffic", totalTraffic + thisTraffic)
        // Speed comes from the byte difference and the time between this tick and the last one,
        // and its unit string drives the restart check.
        currentSpeed = NetworkUtils.getMobileSpeed(
                nowTraffic, lastTraffic, TimeUtils.getNowMills(),
                lastTime
        )
        currentSpeedTv.text = getString(R.string.current_speed, doubleFormat.format(currentSpeed.first) + currentSpeed.second)
        // The baselines move to now only after the speed is taken, so the next tick measures just
        // its own interval.
        lastTime = TimeUtils.getNowMills()
        lastTraffic = nowTraffic
        // Shows bytes since baseTraffic. The persisted total grows across runs, but in this class
        // totalTrafficTv is set only in initViews.
        currentTrafficTv.text = getString(R.string.current_traffic, NetworkUtils.getTrafficString(lastTraffic))
    }

    // 只有选了自定义地址后，会把下载的地址添加到历史数据里
    private fun saveDownloadUrl() {
        // Presets are never stored. A URL already in the list returns early, so each one is kept
        // once, and the list is saved as a set, which keeps no order.
        if (!customRadioBtn.isChecked) return
        if (rvAdapter.data.isEmpty()) {
            rvAdapter.data.add(downloadUrl)
        } else {
            for (url in rvAdapter.data) {
                if (url == downloadUrl) return
            }
            rvAdapter.data.add(downloadUrl)
        }
        SPUtils.getInstance().put("custom_download_urls", rvAdapter.data.toSet())
    }

    // Reads the threshold from the field and the unit from the toggle button's text, then persists
    // both for the next launch.
    private fun saveReDownloadSpeed() {
        // Text that does not parse as a number, such as an empty field, keeps the previous speed.
        reDownloadSpeed = Pair(reDownloadSpeedEt.text.toString().toDoubleOrNull() ?: reDownloadSpeed.first, reDownloadSpeedBtn.text.toString())
        SPUtils.getInstance().put("re_download_speed", reDownloadSpeed.first.toFloat())
        SPUtils.getInstance().put("re_download_speed_unit", reDownloadSpeed.second)
    }

    // Update ticks run at once and then every 2000 ms. Speed checks first run after 30000 ms and
    // then every 30000 ms, both on the one Timer thread.
    private fun startTimerTask() {
        LogUtils.i(TAG, "开启计时器")
        if (timer == null) timer = Timer()
        if (updateTimerTask == null) updateTimerTask = UpdateTimerTask()
        timer!!.schedule(updateTimerTask, 0, 2000)

        if (checkDownloadTimerTask == null) checkDownloadTimerTask = CheckDownloadTimerTask()
        timer!!.schedule(checkDownloadTimerTask, 30000, 30000)
    }

    // Cancelled tasks and the timer are nulled because they cannot be scheduled again;
    // startTimerTask creates new ones.
    private fun cancelTimerTask() {
        LogUtils.i(TAG, "取消计时器")
        checkDownloadTimerTask?.cancel()
        checkDownloadTimerTask = null
        updateTimerTask?.cancel()
        updateTimerTask = null
        timer?.cancel()
        timer = null
    }

    // Both radio groups and the start button are enabled after a stop and disabled while
    // downloading, so the URL cannot change during a run.
    private fun enableRadioBtns() {
        for (i in 0 until radioGroup1.childCount) {
            radioGroup1.getChildAt(i).isEnabled = true
        }
        for (i in 0 until radioGroup2.childCount) {
            radioGroup2.getChildAt(i).isEnabled = true
        }
        startBtn.isEnabled = true
    }

    private fun disableRadioBtns() {
        for (i in 0 until radioGroup1.childCount) {
            radioGroup1.getChildAt(i).isEnabled = false
        }
        for (i in 0 until radioGroup2.childCount) {
            radioGroup2.getChildAt(i).isEnabled = false
        }
        startBtn.isEnabled = false
    }

    // Opens the URL field for typing a new address, clearing any preset or earlier text.
    private fun focusOnUrlEditText() {
        downloadUrlEt.isEnabled = true
        downloadUrlEt.setText("")
        downloadUrlEt.requestFocus() // 将焦点设置到编辑框上
    }

    private fun initViews() {
        versionTv.text = getString(R.string.version, AppUtils.getAppVersionName())
        // 初始化流量
        val traffic = SPUtils.getInstance().getLong("traffic", 0)
        totalTrafficTv.text = getString(R.string.total_traffic, NetworkUtils.getTrafficString(traffic))
        // 初始化重下网速
        val speed = SPUtils.getInstance().getFloat("re_download_speed", 100f)
        val speedUnit = SPUtils.getInstance().getString("re_download_speed_unit", "KB/s")
        reDownloadSpeed = Pair(speed.toDouble(), speedUnit)
        reDownloadSpeedEt.setText(reDownloadSpeed.first.toString())
        reDownloadSpeedBtn.text = reDownloadSpeed.second
        // 初始化相关数据
        rvAdapter.data.addAll(SPUtils.getInstance().getStringSet("custom_download_urls").toMutableList())

        // The saved radio choice is applied before initChooseBtn adds its listener, so restoring
        // it opens no popup and rewrites no text. 1 is the default.
        when (SPUtils.getInstance().getInt("url_choose", 1)) {
            0 -> customRadioBtn.isChecked = true
            1 -> radioBtn1.isChecked = true
            2 -> radioBtn2.isChecked = true
        }
        // The field starts with the downloader's URL whichever radio was restored; start replaces
        // it for presets.
        downloadUrlEt.setText(okHttpDownloader.mDownloadUrl)

        initChooseBtn()
        initPopupWindow()

        startBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                LogUtils.i(TAG, "按下开始按钮")
                // Custom text must pass RegexUtils.isURL; otherwise a toast shows and nothing
                // starts.
                if (customRadioBtn.isChecked) {
                    if (!RegexUtils.isURL(downloadUrlEt.text)) {
                        LogUtils.e(TAG, "自定义下载地址不合法")
                        ToastUtils.showShort("请输入合法的下载地址！")
                        return
                    }
                    downloadUrl = downloadUrlEt.text.toString()
                } else {
                    // A preset is downloaded and shown as it is chosen.
                    downloadUrl = if (radioBtn1.isChecked) testUrlSmall else testUrlBig
                    downloadUrlEt.setText(downloadUrl)
                }
                // The downloader gets the URL before startClick begins the run; the URL and speed
                // are saved in between.
                okHttpDownloader.mDownloadUrl = downloadUrl
                downloadUrlEt.isEnabled = false // 置灰链接
                saveDownloadUrl()
                saveReDownloadSpeed()
                startClick()
            }
        })
        stopBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                LogUtils.i(TAG, "按下停止按钮")
                stopClick()
            }
        })
        uploadLogBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtils.i(TAG, "按下上传日志按钮")
                uploadLogClick()
            }
        })
        // 切换重新下载速度单位
        reDownloadSpeedBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtils.i(TAG, "按下重新下载速度按钮")
                // Switches the unit between KB/s and MB/s. The choice takes effect when start
                // saves it through saveReDownloadSpeed.
                if (reDownloadSpeedBtn.text == "KB/s") reDownloadSpeedBtn.text = "MB/s"
                else reDownloadSpeedBtn.text = "KB/s"
            }
        })

        // Ping results and errors are ignored.
        speedtestInterface.getPing(object : PingCallback {
            override fun onResult(pingData: PingData) {
            }

            override fun onError(exception: Exception?) {
            }
        })

        maxTrafficEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty text leaves maxTraffic unchanged, so clearing the field after the limit is
                // hit keeps it at 0. Text that is not a number yet, such as ".", leaves it too.
                if (s!!.isNotEmpty()) maxTraffic = s.toString().toDoubleOrNull() ?: maxTraffic
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        KeyboardUtils.clickBlankArea2HideSoftInput()
        // Height 0 means the keyboard has closed, so both fields lose focus then.
        KeyboardUtils.registerSoftInputChangedListener(this@MainActivity, object : KeyboardUtils.OnSoftInputChangedListener {
            override fun onSoftInputChanged(height: Int) {
                if (height == 0) {
                    LogUtils.i(TAG, "最大流量：$maxTraffic")
                    downloadUrlEt.clearFocus()
                    maxTrafficEt.clearFocus()
                }
            }
        })
    }

    // Built once; later calls keep the existing window.
    private fun initPopupWindow() {
        if (popupWindow == null) {
            val contentView = View.inflate(this, R.layout.popup_window, null)
            popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply {
                        isTouchable = true
                        isOutsideTouchable = true
                        animationStyle = R.style.AnimPopupWindow
                        // On dismiss the background is undimmed, and an empty history opens the
                        // URL field. A field that is still disabled means no new URL was chosen.
                        // If it still holds a preset, as after the cancel button, that preset's
                        // radio is checked again; a picked history item leaves custom checked.
                        setOnDismissListener(object : PopupWindow.OnDismissListener {
                            override fun onDismiss() {
                                MyUtils.darkenBackground(this@MainActivity, 1f)
                                if (rvAdapter.data.isEmpty()) {
                                    focusOnUrlEditText()
                                } else if (!downloadUrlEt.isEnabled) {
                                    when (downloadUrlEt.text.toString()) {
                                        testUrlSmall -> radioBtn1.isChecked = true
                                        testUrlBig -> radioBtn2.isChecked = true
                                    }
                                }
                            }
                        })

                        initRecyclerView(contentView.findViewById<RecyclerView>(R.id.popup_window_rv))
                        contentView.findViewById<Button>(R.id.popup_window_cancel_btn)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        popupWindow!!.dismiss()
                                    }
                                })

                        contentView.findViewById<Button>(R.id.popup_window_new_url_btn)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        // The field is enabled before the dismiss, so the dismiss
                                        // listener leaves the radio choice alone.
                                        focusOnUrlEditText()
                                        popupWindow!!.dismiss()
                                    }
                                })
                    }
        }
    }

    private fun initRecyclerView(rv: RecyclerView) {
        rv.layoutManager = LinearLayoutManager(this)
        rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rv.itemAnimator = DefaultItemAnimator()

        // Deleting a row removes it from the backing list and saves the remaining set at once.
        rvAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                when (view!!.id) {
                    R.id.item_rv_delete_btn -> {
                        adapter!!.remove(position)
                        SPUtils.getInstance().put("custom_download_urls", rvAdapter.data.toSet())
                    }
                }
            }
        })

        // A tapped row fills the URL field and closes the popup, and the field stays disabled.
        rvAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                downloadUrlEt.setText(adapter!!.data[position] as String)
                popupWindow!!.dismiss()
            }
        })

        rv.adapter = rvAdapter
    }

    private fun initChooseBtn() {
        radioGroup1.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Choosing custom opens the history popup over main_cl and dims the screen, or
                // opens the empty URL field when there is no history.
                if (checkedId == R.id.customRadioBtn) {
                    if (rvAdapter.data.isEmpty()) {
                        focusOnUrlEditText()
                    } else {
                        rvAdapter.notifyDataSetChanged()
                        popupWindow?.showAtLocation(this@MainActivity.findViewById<View>(R.id.main_cl), Gravity.BOTTOM, 0, 0)
                        MyUtils.darkenBackground(this@MainActivity, 0.5f)
                    }
                } else {
                    // A preset locks the field and shows its URL.
                    downloadUrlEt.isEnabled = false
                    if (checkedId == R.id.radioBtn1)
                        downloadUrlEt.setText(testUrlSmall)
                    if (checkedId == R.id.radioBtn2)
                        downloadUrlEt.setText(testUrlBig)
                }
            }
        })
    }
}
