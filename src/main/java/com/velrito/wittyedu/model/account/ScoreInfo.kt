package com.velrito.wittyedu.model.account

//评分信息
class ScoreInfo {
    //综合得分
    var evaluation: Float = 0f

    //教学得分
    var teach: Float = 0f

    //普通话得分
    var normal: Int = 0

    //英语水平
    var tefl: Int = 0

    //朗读水平
    var broadcast: Int = 0

    //评级级别
    var level: Int = 0
}
