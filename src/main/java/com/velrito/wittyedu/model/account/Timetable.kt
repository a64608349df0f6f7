package com.velrito.wittyedu.model.account

/**
 * 教师时间表: the hours a teacher can teach, by date, or by weekday when autoRepeat is on.
 * Kept in TeacherInfo (JSON key "timetable"), in MMKV as JSON and sent to /teacher/set-timetable.
 */
class Timetable {
    //按星期自动重复
    var autoRepeat: Boolean = false

    //跳过节假日
    var skipHoliday: Boolean = false

    //重复方式: 0 每天, 1 每周, -1 不重复
    var clock: Int = -1

    var element: ArrayList<Element> = ArrayList()

    class Element {
        //日期 (ms)
        var date: Long = 0

        //星期 (0..6)
        var day: Int = 0

        //可授课的小时
        var piece: ArrayList<Int> = ArrayList()
    }
}
