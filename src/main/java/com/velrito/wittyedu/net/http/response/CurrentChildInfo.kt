/*
 * Pairs a family id with the selected child user, and the no-arg constructor leaves both empty.
 */
package com.velrito.wittyedu.net.http.response

/**
 *当前选择的孩子
 */
class CurrentChildInfo() {
    var familyId: String = ""
    var childUser: String = ""

    constructor(fId: String, cUser: String) : this() {
        familyId = fId
        childUser = cUser
    }
}
