/*
 * Builds new SilentTask instances for each task kind. Each gets a fresh random UUID string id and
 * the matching SilentTaskType code, and dbId stays 0 until the task is stored.
 */
package com.velrito.wittyedu.manager.silenttask

import com.velrito.wittyedu.manager.media.MediaModel
import java.util.UUID

object SilentTaskFactory {
    fun createTaskForAccount() : SilentTask {
        return SilentTask().apply {
            id = UUID.randomUUID().toString()
            type = SilentTaskType.UPDATE_ACCOUNT
        }
    }

    fun createTaskForFamily(familyId: String? = null) : SilentTask {
        return SilentTask().apply {
            id = UUID.randomUUID().toString()
            type = SilentTaskType.UPDATE_FAMILY
            // A null familyId leaves originId null.
            originId = familyId
        }
    }

    fun createTaskForMoment(medias: ArrayList<MediaModel>, text: String?) : SilentTask {
        return SilentTask().apply {
            id = UUID.randomUUID().toString()
            type = SilentTaskType.MOMENT
            this.text = text
            // Copies medias, so later changes to the caller's list do not alter the queued task.
            uploading = ArrayList<MediaModel>(medias)
        }
    }

    fun createTaskForWork(media: MediaModel) : SilentTask {
        return SilentTask().apply {
            id = UUID.randomUUID().toString()
            type = SilentTaskType.WORK
            // A work task starts with exactly one media item.
            uploading = arrayListOf(media)
        }
    }
}
