/*
 * Keeps course data for the account named by id: it caches teachable course info in a per-id MMKV
 * store, switches teaching on or off for a course, uploads lesson ware media and publishes a
 * student's work. Network calls go through ApiHelper with the caller's CoroutineScope, and their
 * results reach the completion callbacks on Dispatchers.Main. Early validation failures instead
 * call completion at once, on the caller's thread. Media uploads run on uploadQueue, where each
 * upload blocks on a CountDownLatch until MediaUploader calls back, and only then is prepareWare
 * or publish sent. A successful ware update is broadcast on EventBus as EVENT_LESSON_INFO_CHANGED
 * with the lesson as payload.
 */
package com.velrito.wittyedu.manager.course

import com.google.gson.reflect.TypeToken
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.media.IDNetMediaModel
import com.velrito.wittyedu.manager.media.MediaModel
import com.velrito.wittyedu.manager.media.MediaUploader
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.course.WorkModel
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.closeTeaching
import com.velrito.wittyedu.net.http.getTeachableCourses
import com.velrito.wittyedu.net.http.openTeaching
import com.velrito.wittyedu.net.http.prepareWare
import com.velrito.wittyedu.net.http.publish
import com.velrito.wittyedu.net.http.response.BlankModel
import com.velrito.wittyedu.net.http.response.TeachableInfo
import com.tencent.mmkv.MMKV
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class CourseManager(val id: String) {

    companion object {
        const val EVENT_LESSON_INFO_CHANGED = "EVENT_LESSON_INFO_CHANGED"
    }

    /**
     * Both uploadWare and sendWork post their blocking upload loops here, so the latch waits never
     * block the calling thread.
     */
    private val uploadQueue = DispatchQueue("CourseManager/upload")

    /**
     * Opened on first use, so a store is created only once the cache is touched; each id gets its
     * own store.
     */
    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID(id)
    }

    /**
     * Yields null when nothing is stored under the key; the TypeToken keeps the map's generic
     * types for JSON parsing.
     */
    private fun getTeachableDic(): HashMap<String, TeachableInfo>? {
        val json = mmkv.decodeString("CourseManager/teachableDic")
        return if (json != null) {
            json.fromJson<HashMap<String, TeachableInfo>>(object : TypeToken<HashMap<String, TeachableInfo>>(){})
        } else {
            null
        }
    }
    /**
     * Writes JSON under the same key that getTeachableDic reads.
     */
    internal fun setTeachableDic(value: HashMap<String, TeachableInfo>?) {
        mmkv.encode("CourseManager/teachableDic", value?.toJson())
    }

    /**
     * Each returned info gets teachable = false when its id is in teacherInfo.unteaching,
     * otherwise true. The cache is rewritten only when the request succeeds, but completion still
     * gets result.success, which may be null on failure.
     */
    fun getTeachableCourses(scope: CoroutineScope, completion: (infos: List<TeachableInfo>?, msg: String?)->Unit) {
        val teacherInfo = accountManager.teacherInfo
        if (teacherInfo == null) {
            completion(null, "当前账户无效")
            return
        }
        ApiHelper.INSTANCE.getTeachableCourses(scope) {
            result ->
            val teachableInfos = result.success
            teachableInfos?.forEach {
                    teachableInfo ->
                    teachableInfo.teachable = !teacherInfo.unteaching.contains(teachableInfo.id)
            }
            if (result.isSuccess) {
                // The map is keyed by TeachableInfo.id; if the as? cast fails, null is passed to
                // setTeachableDic.
                setTeachableDic(teachableInfos?.associateBy(TeachableInfo::id) as? HashMap<String, TeachableInfo>)
            }
            withContext(Dispatchers.Main) {
                completion(teachableInfos, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * The local unteaching list changes only after the server accepts the request, so a failed
     * call leaves local state as it was.
     */
    fun setTeaching(scope: CoroutineScope, teachableInfo: TeachableInfo, teachable: Boolean, completion: (success: Boolean, msg: String?)->Unit) {
        val teacherInfo = accountManager.teacherInfo
        if (teacherInfo == null) {
            completion(false, "当前账户无效")
            return
        }
        val handler: suspend (result: ApiResult<BlankModel>)->Unit = {
            result ->
            val success = result.isSuccess
            if (success) {
                if (teachable) {
                    teacherInfo.unteaching.remove(teachableInfo.id)
                } else {
                    teacherInfo.unteaching.add(teachableInfo.id)
                }
            }
            withContext(Dispatchers.Main) {
                completion(success, result.failure?.localizedDescription)
            }
        }
        // Both endpoints are called with the course name and remark, not its id, and share the
        // same handler.
        if (teachable) {
            ApiHelper.INSTANCE.openTeaching(scope, teachableInfo.name, teachableInfo.remark, handler)
        } else {
            ApiHelper.INSTANCE.closeTeaching(scope, teachableInfo.name, teachableInfo.remark, handler)
        }
    }

    /**
     * The new Ware starts from the lesson's current videos and images, so uploads are appended
     * after existing entries, while texts replace the old ones entirely, with null giving an empty
     * list.
     */
    fun uploadWare(scope: CoroutineScope, lesson: LessonModel, medias: List<MediaModel>? = null, texts: List<String>? = null, cloudSave: Boolean = false, completion: (success: Boolean, msg: String?) -> Unit) {
        val videos = lesson.wareInfo?.ware?.videos ?: ArrayList<IDNetMediaModel>()
        val images = lesson.wareInfo?.ware?.images ?: ArrayList<IDNetMediaModel>()
        val ware = LessonModel.WareInfo.Ware()
        ware.videos = videos
        ware.images = images
        ware.texts = texts ?: listOf<String>()
        // With nothing to upload, the ware is sent right away; cloudSave is sent as 1 or 0.
        if (medias == null || medias.isEmpty()) {
            ApiHelper.INSTANCE.prepareWare(scope, lesson.id, if (cloudSave) 1 else 0, ware = ware) {
                result ->
                if (result.isSuccess) {
                    // The server's reply replaces the lesson's wareInfo before the change is
                    // broadcast.
                    lesson.wareInfo = result.success
                    EventBus.getDefault().post(Event(EVENT_LESSON_INFO_CHANGED, lesson))
                }
                withContext(Dispatchers.Main) {
                    completion(result.isSuccess, result.failure?.localizedDescription)
                }
            }
            return
        }
        uploadQueue.postRunnable {
            for (media in medias) {
                // Each media gets its hashCode string as identifer before any upload starts.
                media.identifer = media.hashCode().toString()
            }
            val uploads = ArrayList<MediaModel>(medias)
            for (media in uploads) {
                // Missing files are skipped without error and simply don't appear in the ware.
                if (!File(media.filePath).exists()) {
                    continue
                }
                // uploads run one at a time: wait for each callback before the next
                val signal = CountDownLatch(1);
                MediaUploader.INSTANCE.uploadMedia(media) {
                    success, url, cover, path, netMedia ->
                    if (success && url.isNotEmpty()) {
                        val uploaded = IDNetMediaModel(netMedia)
                        // Type 3 is stored as a video: the url goes to video and the cover's url
                        // to image. Every other type keeps only the url in image.
                        if (netMedia.type == 3) {
                            uploaded.video = url
                            uploaded.image = cover
                            videos.add(uploaded)
                        } else {
                            uploaded.image = url
                            images.add(uploaded)
                        }
                    }
                    signal.countDown()
                }
                // An interrupted wait is swallowed and the loop moves to the next media.
                try { signal.await() } catch (ignore: Exception) {}
            }
            // Runs on the queue thread only after every media has been tried.
            ApiHelper.INSTANCE.prepareWare(scope, lesson.id, if (cloudSave) 1 else 0, ware = ware) {
                result ->
                if (result.isSuccess) {
                    lesson.wareInfo = result.success
                    EventBus.getDefault().post(Event(EVENT_LESSON_INFO_CHANGED, lesson))
                }
                withContext(Dispatchers.Main) {
                    completion(result.isSuccess, result.failure?.localizedDescription)
                }
            }
        }
    }

    fun sendWork(scope: CoroutineScope, netMedia: NetMediaModel, media: MediaModel, lesson: LessonModel, completion: (success: Boolean, workModel: WorkModel?, msg: String?) -> Unit) {
        val appointment = lesson.appointment
        // Only a completed lesson with an appointment can have work sent, and the file must not
        // exceed 10485760000 bytes (10000 × 1048576).
        if (lesson.status != LessonModel.Status.COMPLETED || appointment == null) {
            completion(false, null, "该课时尚未完成")
            return
        } else if (media.fileSize > 10485760000L) {
            completion(false, null, "媒体过大，无法发布")
            return
        }
        val work = WorkModel()
        work.lessonId = lesson.id
        work.teacher = id
        // Falls back to a fixed default name when the appointment has no teacher name.
        work.teacherName = lesson.appointment?.teacher?.teacherInfo?.name ?: "口才喵老师"
        work.child = lesson.receiver.child.id
        // The given netMedia is always the first content; a successful upload appends a second
        // entry.
        work.contents.add(netMedia)
        val workLesson = WorkModel.Lesson()
        workLesson.courseId = lesson.courseId
        workLesson.courseName = lesson.courseName
        workLesson.lessonName = lesson.name
        workLesson.stage = lesson.category.age.name
        work.lesson = workLesson
        uploadQueue.postRunnable {
            if (File(media.filePath).exists()) {
                val signal = CountDownLatch(1)
                MediaUploader.INSTANCE.uploadMedia(media) {
                    // This netMedia is the uploader's result and shadows the parameter of the same
                    // name.
                    success, url, cover, path, netMedia ->
                    if (success && url.isNotEmpty()) {
                        val uploaded = NetMediaModel(netMedia)
                        if (netMedia.type == 3) {
                            uploaded.video = url
                            uploaded.image = cover
                        } else {
                            uploaded.image = url
                        }
                        work.contents.add(uploaded)
                    }
                    signal.countDown()
                }
                // Publishing proceeds even when the upload failed, in which case contents holds
                // only the first netMedia.
                try { signal.await() } catch (ignore: Exception) {}
                ApiHelper.INSTANCE.publish(scope, work) {
                    result ->
                    val created = result.success
                    if (!result.isSuccess || created == null) {
                        withContext(Dispatchers.Main) {
                            completion(false, null, result.failure?.localizedDescription)
                        }
                    } else {
                        // The server's id and createdTime are copied onto the local work, which is
                        // then handed back.
                        work.id = created.id
                        work.createdTime = created.createdTime
                        withContext(Dispatchers.Main) {
                            completion(true, work, result.failure?.localizedDescription)
                        }
                    }
                }
            } else {
                // The queue runnable is not a suspend context, so Main is reached through
                // scope.launch rather than withContext.
                scope.launch(Dispatchers.Main) {
                    completion(false, null, ApiError.FILE_NOT_EXIST.localizedDescription)
                }
            }
        }
    }

    fun deinit() {
    }
}
