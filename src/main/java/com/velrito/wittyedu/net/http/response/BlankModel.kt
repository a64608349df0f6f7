package com.velrito.wittyedu.net.http.response

/**
 * 空对象
 */
class BlankModel {}
