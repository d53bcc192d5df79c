/*
 * This screen hosts SelectGradeFragment at full size. onCreate builds a frame container in code,
 * gives it a generated id and the window background, and has coverFragmentManager place the
 * fragment in it. The two static entry points open the screen either plainly or for a result, and
 * both slide it in with the left-side animations. finish slides it out with the right-side
 * animations.
 */
package com.torbedor.iReader.grade

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.torbedor.iReader.app.ui.ActivityBase
import com.torbedor.iReader.tools.Util
import com.torbedor.read.edu.R
import app.core.ActivityFrameLayout

/**
 * 选择年级
 */
class ActivitySelectGrade : ActivityBase() {

    private lateinit var frameLayout: FrameLayout
    private lateinit var fragment: SelectGradeFragment

    companion object {

        @JvmStatic
        fun start(activity: Activity) {
            val intent = Intent(activity, ActivitySelectGrade::class.java)
            activity.startActivity(intent)
            // This runs right after startActivity so that the transition applies to this launch.
            Util.overridePendingTransition(
                activity,
                R.anim.push_left_in,
                R.anim.push_left_out,
            )
        }

        @JvmStatic
        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, ActivitySelectGrade::class.java)
            activity.startActivityForResult(intent, requestCode)
            Util.overridePendingTransition(
                activity,
                R.anim.push_left_in,
                R.anim.push_left_out,
            )
        }
    }

    override fun finish() {
        super.finish()
        Util.overridePendingTransition(
            this,
            R.anim.push_right_in,
            R.anim.push_right_out
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frameLayout = ActivityFrameLayout(this)
        // The container is created in code, so it has no id until one is generated here.
        frameLayout.id = View.generateViewId()
        frameLayout.setBackgroundColor(resources.getColor(R.color.windowBackground))

        setContentView(frameLayout)

        fragment = SelectGradeFragment.newInstance()

        coverFragmentManager.startFragment(fragment, frameLayout)
    }
}
