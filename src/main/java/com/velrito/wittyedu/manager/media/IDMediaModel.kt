package com.velrito.wittyedu.manager.media

/**
 * A lesson's courseware file in the lesson's folder, under the id of its server media.
 */
class IDMediaModel(val id: String) : MediaModel()
