/*
 * Plays a looped test tone from the app's assets and asks the user whether they can hear it.
 * "Can't" shows a toast telling them to raise the volume or wear headphones, and "can" navigates
 * on to the audio test. One lazily created MediaPlayer is reset, given the asset's file range,
 * prepared and started. The completion listener seeks back to zero and restarts it, which makes
 * the tone loop. Hiding the fragment pauses or resumes playback, and the player is released only
 * in onDestroy.
 */
package com.velrito.wittyedu.view.test.fragment

import android.media.MediaPlayer
import android.os.Bundle
import androidx.navigation.fragment.findNavController
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_speaker_test.*

/**
 *  用于播放测试音的 Fragment
 */
class SpeakerTestFragment : BaseFragment(R.layout.fragment_speaker_test),
    MediaPlayer.OnCompletionListener {
    /**
     * MediaPlayer
     *
     * by lazy方法创建一个懒加载的对象,该写法只支持val,不支持var
     */
    private val mediaPlayer: MediaPlayer by lazy {
        MediaPlayer()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val statusBarHeight = if (activity != null) {
            activity!!.statusBarHeight
        } else {
            30
        }
        title_bar.setPadding(
            title_bar.paddingLeft,
            statusBarHeight,
            title_bar.paddingRight,
            title_bar.paddingBottom
        )

        // Goes back one destination on the navigation back stack.
        title_bar.setOnClickListener {
            findNavController().navigateUp()
        }



        btn_i_can_not.setOnClickListener {
            requireContext().toast("请调大声音音量或佩戴耳机")
        }

        btn_i_can.setOnClickListener {
            findNavController().navigate(R.id.action_speakerTestFragment_to_audioTestFragment)
        }

        playerMedia()
    }

    /**
     * 播放测试音
     *
     */
    private fun playerMedia() {

        // A missing asset or a failed prepare lands here and shows a toast; the fragment stays
        // open.
        try {
            //获取assets文件夹
            val afd = context?.assets?.openFd("sanzijing.mp3")

            mediaPlayer.setOnCompletionListener(this)
            // Returns the player to the idle state so setDataSource is valid even if this player
            // was used before.
            mediaPlayer.reset()

            //播放asset文件夹的音频
            mediaPlayer.setDataSource( afd?.fileDescriptor, afd?.startOffset ?: 0,afd?.length?:0)
            afd?.close()

            // Synchronous prepare, so start on the next line plays straight away.
            mediaPlayer.prepare()
            mediaPlayer.start()

        } catch (e: Exception) {
            e.printStackTrace()
            L.d(SpeakerTestFragment::class.java.simpleName, e.message.toString())
            context?.toast("播放失败")
        }
    }

    override fun onDestroyView() {
        // Pauses playback when the view is torn down; the player itself lives until onDestroy.
        onHiddenChanged(true)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The player is reset before it is released in onDestroy.
        mediaPlayer.reset()
        mediaPlayer.release()
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            // Calling pause or start in an invalid player state throws IllegalStateException,
            // which is logged here instead of crashing.
            if (hidden) mediaPlayer.pause() else mediaPlayer.start()
        }catch (e:Exception){
            L.d(SpeakerTestFragment::class.java.simpleName, e.message.toString())

            e.printStackTrace()
        }
    }

    /**
     * 当音频播放完毕,从头循环播放
     */
    override fun onCompletion(mp: MediaPlayer?) {
        //指定播放的位置
        mp?.seekTo(0)
        //播放音频
        mp?.start()
    }

}
