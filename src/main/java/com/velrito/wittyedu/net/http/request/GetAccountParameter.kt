package com.velrito.wittyedu.net.http.request

/**
 * 获取用户的集合数据
 */
data class GetAccountParameter(val byId:String)
