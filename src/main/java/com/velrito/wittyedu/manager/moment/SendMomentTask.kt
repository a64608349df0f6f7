/*
 * Publishes a moment after first uploading its video, running as a blocking Runnable that reports
 * the outcome on the main thread. run() waits on a latch for the upload callback, which appends
 * the uploaded media to sendModel's contents. Publishing proceeds only if contents end up
 * non-empty, and a published moment is also posted over EventBus.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.manager.media.MediaModel
import com.velrito.wittyedu.manager.media.MediaUploader
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.publish

import java.io.File
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

internal class SendMomentTask(
    private val video: MediaModel,
    private val cover: MediaModel,
    private val sendModel: MomentModel,
    private val scope: CoroutineScope,
    private val completion: (MomentModel?, ApiError?) -> Unit
) : Runnable {
    override fun run() {

        //上传视频
        video.coverPath = cover.filePath
        // A missing file skips the upload; contents already set on sendModel can still let
        // publishing go ahead.
        if (File(video.filePath).exists()) {
            // The latch blocks run()'s thread until the upload callback fires, so contents are
            // filled before they are checked.
            val latch = CountDownLatch(1)
            MediaUploader.INSTANCE.uploadMedia(video,
                { _, times ->
                    times >= 5
                },
                5L
            ) { result, big, small, _, media ->
                if (result && big.isNotEmpty()) {
                    val uploaded = NetMediaModel(media)
                    // type 3 is a video: keep the video url and its cover image
                    if (media.type == 3) {
                        uploaded.video = big
                        uploaded.image = small
                    } else {
                        uploaded.image = big
                    }

                    if (sendModel.contents == null) {
                        sendModel.contents = ArrayList()
                    }

                    sendModel.contents?.add(uploaded)
                }

                // Counted down on every outcome, including failure, so the wait ends once the
                // callback runs.
                latch.countDown()
            }

            try {
                latch.await()
            } catch (e: Exception) {
            }
        }

        // The safe call yields null when contents is null, and null != false is true, so both a
        // null and an empty list end the task with an upload error.
        if (sendModel.contents?.isNullOrEmpty() != false) {
            scope.launch(Dispatchers.Main) {
                completion.invoke(null, ApiError.other("文件上传失败"))
            }
            return
        }

        //动态
        ApiHelper.INSTANCE.publish(scope, sendModel) { result ->
            val moment = result.success?.moment

            if (moment != null) {
                EventBus.getDefault().post(Event("event_moment_added", moment))

                withContext(Dispatchers.Main) {
                    completion.invoke(moment, null)
                }
            } else {
                withContext(Dispatchers.Main) {
                    completion.invoke(null, result.failure)
                }
            }
        }
    }
}
