/*
 * Activity that shows the device test layout in full screen. Its companion launch method starts it
 * with an explicit intent.
 */
package com.velrito.wittyedu.view.test

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.velrito.wittyedu.R
import com.velrito.wittyedu.view.base.BaseActivity

class DeviceTestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_test)
        fullscreen(true)
    }

    companion object {

        fun launch(context: Context){
            // Pass an Activity context here, because the intent adds no FLAG_ACTIVITY_NEW_TASK,
            // which Android requires when starting from a non-Activity context.
            context.startActivity(Intent(context, DeviceTestActivity::class.java))
        }
    }
}
