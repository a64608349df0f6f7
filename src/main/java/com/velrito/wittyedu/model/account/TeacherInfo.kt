/*
 * Holds teacher data parsed from JSON. The display name, avatar, major, introduction and labels
 * are all taken from verify. The local timetable is kept outside the object in the default MMKV
 * store under one fixed key, so every TeacherInfo reads and writes the same value.
 */
package com.velrito.wittyedu.model.account

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.tencent.mmkv.MMKV

/**
 * The derived properties and timeTableLocal have no backing field, so Gson leaves them out of
 * JSON.
 */
class TeacherInfo {
    //标记为主教的相关数据
    @SerializedName("isMaster")
    var master: Boolean = false

    //拒绝授课的课程ID列表
    @SerializedName("blockList")
    var unteaching: ArrayList<String> = arrayListOf()

    //教师时间表
    var timetable: Timetable = Timetable()

    //评分信息
    @SerializedName("scoreInfo")
    var score = ScoreInfo()

    //认证/基本信息
    @SerializedName("verifyInfo")
    var verify: VerifyInfo = VerifyInfo()

    //姓名
    val name: String
        get() = "${verify.nickname}老师"

    //头像
    val avatar: String
        get() = verify.avatar

    //专业
    val science: String
        get() = verify.major

    //自我介绍
    val introduce: String
        get() = verify.onewords

    //标签
    val labels: List<String>
        get() = arrayListOf<String>().also { labels ->
            if (!verify.broadcast.isNullOrEmpty()) labels.add("主持证")
            // Mandarin levels 1 to 3 each add one label, and any other value adds none.
            when (verify.mandarinlevel) {
                1 -> labels.add("一甲")
                2 -> labels.add("一乙")
                3 -> labels.add("二甲")
            }
            if (verify.broadcastlevel > 0) labels.add("教师证")
        }

    //本地时间表
    var timeTableLocal: Timetable?
        get() = MMKV.defaultMMKV().decodeString("AccountManager/timeTableAutoRepeatLocal")?.let {
            // The getter returns null when nothing is stored under the key.
            it.fromJson(Timetable::class.java)
        }
        set(value) {
            // Setting null removes the key, so the next read returns null.
            MMKV.defaultMMKV().apply {
                if (value != null) encode("AccountManager/timeTableAutoRepeatLocal", value.toJson())
                else removeValueForKey("AccountManager/timeTableAutoRepeatLocal")
            }
        }
}
