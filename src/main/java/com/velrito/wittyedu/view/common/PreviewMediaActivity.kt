/*
 * Shows one video or image full screen, picked by a type and a path. The companion's launch
 * functions put the type, path and controller flag into the intent. When the activity is created,
 * initParams reads those values back, taking them from the saved state if the activity is being
 * recreated. onCreate then puts a video or picture fragment into the container.
 * onSaveInstanceState writes the same four keys, so a recreated activity builds the same fragment.
 * Tapping the container, or the image in picture mode, finishes the activity.
 */
package com.velrito.wittyedu.view.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.velrito.wittyedu.R
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.fragment.PreviewPictureFragment
import com.velrito.wittyedu.view.common.fragment.PreviewVideoFragment

class PreviewMediaActivity : BaseActivity() {
     /**
      * Stored as a Serializable and read back with a safe cast, so a missing value becomes null
      * and shows no fragment.
      */
     enum class Type {
        PREVIEW_VIDEO,
        PREVIEW_IMAGE
    }

    private var type: Type? = null
    private var videoPath: String? = null
    private var imagePath: String? = null
    /**
     * Passed both as the controller flag and as autoPlay, so a video with controls also starts
     * playing at once.
     */
    private var showController = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_media)
        fullscreen(false)
        hideStatusBar()
        initParams(savedInstanceState)
        // A null type or a missing path for the chosen type adds no fragment, but initListener
        // still runs, so a tap on the empty container closes the screen.
        when (type) {
            Type.PREVIEW_VIDEO ->
                videoPath?.let { videoPath ->
                    showFragment(
                        PreviewVideoFragment.newInstance(
                            videoPath,
                            showController,
                            autoPlay = showController
                        )
                    )
                }
            Type.PREVIEW_IMAGE ->
                imagePath?.let {
                    val fragment = PreviewPictureFragment.newInstance(it)
                    // In image mode a tap on the picture closes the preview, the same as a tap on
                    // the container.
                    fragment.setOnClickImageCallBack {
                        finish()
                    }
                    showFragment(fragment)
                }
            else -> {
            }
        }

        initListener()
    }

    private fun initListener() {
        findViewById<FrameLayout>(R.id.container).setOnClickListener {
            finish()
        }
    }

    private fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, fragment.tag)
        // Replacing drops a fragment the system restored, so the new one with its callbacks is
        // the only one shown. It still goes through after the state has been saved.
        transaction.commitAllowingStateLoss()
    }

    /**
     * The bundle keys match the intent extra keys, so initParams can read either source with the
     * same names.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
        outState.putString(EXTRA_VIDEO_PATH, videoPath)
        outState.putString(EXTRA_IMAGE_PATH, imagePath)
        outState.putBoolean(EXTRA_SHOW_CONTROLLER, showController)
    }

    private fun initParams(savedInstanceState: Bundle?) {
        // Saved state wins over the intent, so a recreated activity restores the values it saved
        // rather than rereading the launch extras.
        if (savedInstanceState != null) {
            type = savedInstanceState.getSerializable(EXTRA_TYPE) as? Type
            videoPath = savedInstanceState.getString(EXTRA_VIDEO_PATH)
            imagePath = savedInstanceState.getString(EXTRA_IMAGE_PATH)
            showController = savedInstanceState.getBoolean(EXTRA_SHOW_CONTROLLER, false)
        } else {
            type = intent?.getSerializableExtra(EXTRA_TYPE) as? Type
            videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
            imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH)
            showController = intent.getBooleanExtra(EXTRA_SHOW_CONTROLLER, false)
        }
    }

    companion object {
        private const val TAG = "PreviewMediaActivity"
        private const val EXTRA_TYPE = "extra_type"

        private const val EXTRA_VIDEO_PATH = "extra_video_path"
        private const val EXTRA_IMAGE_PATH = "extra_image_path"

        private const val EXTRA_SHOW_CONTROLLER = "extra_show_controller"
        /**
         * With the default false, the video opens without controls and does not play on its own.
         */
        fun launchForVideo(context: Context, videoPath: String, showController: Boolean = false) {
            val starter = Intent(context, PreviewMediaActivity::class.java)
            starter.putExtra(EXTRA_TYPE, Type.PREVIEW_VIDEO)
            starter.putExtra(EXTRA_VIDEO_PATH, videoPath)
            starter.putExtra(EXTRA_SHOW_CONTROLLER, showController)
            context.startActivity(starter)
        }

        /**
         * No controller extra is set here, so initParams falls back to false.
         */
        fun launchForImage(context: Context, imagePath: String) {
            val starter = Intent(context, PreviewMediaActivity::class.java)
            starter.putExtra(EXTRA_TYPE, Type.PREVIEW_IMAGE)
            starter.putExtra(EXTRA_IMAGE_PATH, imagePath)
            context.startActivity(starter)
        }
    }
}
