/*
 * Launches the app under Robolectric the way a launcher would, then prints a text dump of the
 * first screen and of any dialog that is open. start asks the package manager for the launch
 * intent and loads the activity class it names by reflection. It drives that activity through
 * setup and lets the main looper run for one second of simulated time. show then walks the view
 * tree.
 */
package com.android.alexzwh.filedownloaddemo

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration

/**
 * Starts the app in its host here, Robolectric: MyApplication, then the activity that the manifest
 * names as the launcher, and prints what its screen shows.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        // Marks external storage as mounted before anything launches, so startup code that checks
        // the storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        // Advances the paused main looper by one second so posted and delayed startup work, such
        // as a dialog shown after launch, runs before the dump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("${app.javaClass.simpleName} started ${screen.name}:")
        show(activity.window.decorView)
        // Only the most recent dialog is printed, and only while it is still showing.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog ${shadowOf(it).title}: ${shadowOf(it).message}")
        }
    }

    /**
     * Prints visible TextViews depth first; an invisible or gone view hides its whole subtree
     * because the check returns before recursing.
     */
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) {
            // Views without an id get an empty name, since getResourceEntryName throws for NO_ID.
            val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
            // Empty text falls back to the hint in parentheses, so an empty field with hint X
            // prints (X).
            val text = if (view.text.isNotEmpty()) view.text else "(${view.hint})"
            println("  ${view.javaClass.simpleName} $name: $text${if (view.isEnabled) "" else " [disabled]"}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
