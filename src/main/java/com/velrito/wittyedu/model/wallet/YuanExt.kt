package com.velrito.wittyedu.model.wallet

import java.math.BigDecimal

//分转元, 去掉多余的零: 5000 -> "50", 5050 -> "50.5"
fun Int.getYuan(): String = BigDecimal(this).movePointLeft(2).stripTrailingZeros().toPlainString()

//分转元, 保留两位小数: 1234 -> "12.34"
val Int.pointYuan: String
    get() = BigDecimal(this).movePointLeft(2).setScale(2).toPlainString()
