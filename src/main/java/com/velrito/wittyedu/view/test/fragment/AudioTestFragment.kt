/*
 * Runs a microphone check. Holding the button starts recording on an IO coroutine, which reads
 * 16-bit PCM blocks, turns each block into a decibel-style level and passes it to the main thread.
 * The shared flag isGetVoiceRun keeps the loop going. Releasing the button, hiding the fragment,
 * destroying the view or a reading above 70 clears the flag, and the loop then stops and releases
 * the recorder. After a reading above 70, press-to-record is removed and the button becomes a
 * click that navigates to the next test screen.
 */
package com.velrito.wittyedu.view.test.fragment

import android.Manifest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.view.MotionEvent
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.widget.MicrophoneView
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioTestFragment : BaseFragment(R.layout.fragment_audio_test) {
    /**
     * Created by startRecord only when null; the coroutine sets it back to null after release, so
     * a later press builds a fresh instance.
     */
    var audioRecord: AudioRecord? = null
    /**
     * Written on the main thread and read by the IO loop; clearing it ends the loop at its next
     * check.
     */
    var isGetVoiceRun = false //是否录制
    /**
     * Saved on press so the release can restore the label replaced by "释放结束".
     */
    var beforeText = ""       //按钮文字
    val SAMPLE_RATE_IN_HZ = 8000
    /**
     * getMinBufferSize gives this in bytes, but it is also used as the ShortArray length, so each
     * read asks for that many samples.
     */
    val BUFFER_SIZE = AudioRecord.getMinBufferSize(
        SAMPLE_RATE_IN_HZ,
        AudioFormat.CHANNEL_IN_DEFAULT,
        AudioFormat.ENCODING_PCM_16BIT
    ) //录制缓冲区大小

    //视图创建
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //状态栏适配
        val statusBar = activity?.statusBarHeight ?: 30
        // The status bar height becomes the title bar's top padding, or 30 when there is no
        // activity.
        requireView().findViewById<TitleBar>(R.id.title_bar).run {
            setPadding(paddingLeft, statusBar, paddingRight, paddingBottom)
        }

        //事件绑定
        requireView().findViewById<TitleBar>(R.id.title_bar).setOnClickListener {
            findNavController().navigateUp()
        }

        // Returning true for down, up and cancel consumes the gesture, so the button's own click
        // handling does not run while this listener is set.
        requireView().findViewById<WittyButton>(R.id.btn_nice).setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    beforeText = requireView().findViewById<WittyButton>(R.id.btn_nice).text.toString()
                    requireView().findViewById<WittyButton>(R.id.btn_nice).text = "释放结束"
                    // A press while an earlier loop still holds audioRecord reuses that instance
                    // and starts a second loop on it.
                    startRecord()
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    requireView().findViewById<WittyButton>(R.id.btn_nice).text = beforeText
                    // Only clears the flag; the coroutine stops and releases the recorder itself
                    // after its current read.
                    isGetVoiceRun = false
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }

        //权限检查
        checkPermissions() {

        }
    }


    //权限检查
    private fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            )
        ) { allGranted ->
            if (allGranted) {
                callBack?.invoke()
            } else {
                context?.toast("请授权权限")
                // If any permission is refused, the whole activity closes, not only this screen.
                activity?.finish()
            }
        }
    }

    //分析音量
    private fun checkVolume(volume: Double) {
        // The level is cut to an Int for the view, so 45.7 is drawn as 45.
        requireView().findViewById<MicrophoneView>(R.id.microView).setMicHeight(volume.toInt())
        if (volume > 70) {
            val nextText = "下一步"
            // The loop is suspended until this main-thread call returns and then sees the cleared
            // flag, so this branch runs once per recording.
            isGetVoiceRun = false
            // Removing the touch listener lets the click listener below receive clicks.
            requireView().findViewById<WittyButton>(R.id.btn_nice).setOnTouchListener(null)
            beforeText = requireView().findViewById<WittyButton>(R.id.btn_nice).text.toString()
            requireView().findViewById<WittyButton>(R.id.btn_nice).text = nextText
            requireView().findViewById<TextView>(R.id.tv_tips).text =
                "恭喜，我们听到了您的声音，点击${requireView().findViewById<WittyButton>(R.id.btn_nice).text}继续"
            requireView().findViewById<WittyButton>(R.id.btn_nice).setOnClickListener {
                findNavController().navigate(R.id.action_audioTestFragment_to_beautyTestFragment)
            }
        }
    }

    override fun onDestroyView() {
        onHiddenChanged(true)
        super.onDestroyView()
    }

    //视图切换
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            isGetVoiceRun = false
        }
    }

    private fun startRecord() {
        if (audioRecord == null) {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE
            )
        }
        if (audioRecord != null) {
            // Set here on the main thread, before the loop starts, so that a release that comes
            // first still ends it.
            isGetVoiceRun = true
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        audioRecord?.startRecording()      //开始录制
                        val data = ShortArray(BUFFER_SIZE) //缓冲区
                        for (i in 0 until BUFFER_SIZE) {
                            data[i] = 0                    //将缓冲区数据清0
                        }
                        // The flag is read only between blocks, so stopping waits for the current
                        // read to return.
                        while (isGetVoiceRun) {
                            val read: Int = audioRecord?.read(data, 0, data.size) ?: 0
                            var count = 0
                            // If the first five samples are all zero, the block counts as silence,
                            // the view is not updated, and a new block is read.
                            for (i in 0..4) {
                                if (data[i].toInt() == 0) {
                                    count++
                                }
                            }
                            if (count == 5) {
                                continue
                            }
                            var sumOfSquares = 0L
                            for (d in data) {   //数据先平方和
                                // d * d is Int arithmetic, and the largest square, 32768² =
                                // 1,073,741,824, still fits in an Int.
                                sumOfSquares += (d * d).toLong()
                            }
                            // The sum covers the whole array but is divided by the samples read,
                            // using integer division. For example, a sum of 1,000,000 over 100
                            // samples gives a mean of 10000 and a volume of 10·log10(10000) = 40.
                            val mean = sumOfSquares / read //求平均
                            val volume =
                                10 * Math.log10(mean.toDouble()) //最终音量值
                            // The IO loop waits here until the view update on the main thread is
                            // done.
                            withContext(Dispatchers.Main) {
                                checkVolume(volume)
                            }
                        }
                        // Reached only after the flag is cleared, so stop and release follow a
                        // normal end of the loop.
                        audioRecord?.stop()
                        audioRecord?.release()
                        audioRecord = null
                    } catch (e: Exception) {
                        L.e(AudioTestFragment::class.java.simpleName, e.message ?: "录制报错")
                        e.printStackTrace()
                        // An error or a cancelled scope skips the lines above; release still
                        // stops the recording and frees the microphone.
                        audioRecord?.release()
                        audioRecord = null
                    }
                }
            }
        }
    }
}
