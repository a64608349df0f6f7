/*
 * Extension functions on ApiHelper for account calls: verification codes, login, phone change,
 * registration, push token, account fetch, avatar and timetable. Each one builds a request body,
 * either a parameter class or a string-keyed map. It then hands the matching service call, the
 * caller's scope and the completion to request, which runs the call and delivers the result. None
 * of them keep state, so they can be called in any order.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.model.account.AccountInfo
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.account.Timetable
import com.velrito.wittyedu.net.http.request.GetAccountParameter
import com.velrito.wittyedu.net.http.request.LoginParameter
import com.velrito.wittyedu.net.http.request.QuickLoginParameter
import com.velrito.wittyedu.net.http.request.RegisterParameter
import com.velrito.wittyedu.net.http.request.RegisterTokenParameter
import com.velrito.wittyedu.net.http.request.SendSmsParameter
import com.velrito.wittyedu.net.http.response.BlankModel
import com.velrito.wittyedu.net.http.response.LoginResultModel

import kotlinx.coroutines.CoroutineScope

/*
***************
账户相关
***************

 */
//发送登录验证码
fun ApiHelper.sendLoginCode(scope: CoroutineScope, phone: String, completion: CompletionAction<BlankModel>) {

    request(scope, service.sendLoginCode(SendSmsParameter(phone)), completion)
}

fun ApiHelper.login(
    scope: CoroutineScope,
    phone: String,
    code: String,
    deviceInfo: String,
    completion: CompletionAction<LoginResultModel>
) {

    request(scope,service.login(LoginParameter(phone,code,deviceInfo)),completion)
}

//发送修改手机的验证码
fun ApiHelper.sendChangePhoneCode(scope: CoroutineScope, phone: String, completion: CompletionAction<BlankModel>) {

    // Unlike login, this call sends a plain map rather than a parameter class. The key spelling is
    // therefore the only contract with service.sendChangePhoneCode.
    val map = HashMap<String, Any>()

    map["phone"] = phone

    request(scope,service.sendChangePhoneCode(map),completion)

}



//修改手机号
fun ApiHelper.changePhone(
    scope: CoroutineScope,
    oldPhone: String,
    oldCode: String,
    newPhone: String,
    newCode: String,
    completion: CompletionAction<BlankModel>
) {

    // Each phone and its code are linked only by key names: "old" pairs with "oldCode" and "new"
    // with "newCode". Swapping the arguments would pair a code with the wrong number.
    val map = HashMap<String, Any>()
    map["old"] = oldPhone
    map["new"] = newPhone
    map["oldCode"] = oldCode
    map["newCode"] = newCode

    request(scope,service.changePhone(map),completion)
}

fun ApiHelper.quickLogin(scope: CoroutineScope, jcode: String, completion: CompletionAction<LoginResultModel>) {

    request(scope,service.quickLogin(QuickLoginParameter(jcode)),completion)
}


/**
 * Only the device id is passed, as a direct argument with no body object.
 */
fun ApiHelper.logout(scope: CoroutineScope, deviceId: String, completion: CompletionAction<BlankModel>) {
    request(scope,service.logout(deviceId),completion)
}

/**
 * Takes nothing from the caller besides scope and completion, so service.cancel() is called with
 * no arguments.
 */
fun ApiHelper.cancel(scope: CoroutineScope, completion: CompletionAction<BlankModel>) {

    request(scope,service.cancel(),completion)
}

fun ApiHelper.register(
    scope: CoroutineScope,
    phone: String,
    info: AccountInfo,
    deviceInfo: String,
    completion: CompletionAction<LoginResultModel>
) {

    request(scope,service.register(RegisterParameter(phone, info, deviceInfo)),completion)
}

/**
 * token may be null and is passed on as is inside RegisterTokenParameter. phone goes to the
 * service as a separate argument, outside that object.
 */
fun ApiHelper.registerToken(
    scope: CoroutineScope,
    phone: String,
    token: String?,
    version: String,
    device: String,
    completion: CompletionAction<BlankModel>
) {

    request(scope,service.registerToken(phone, RegisterTokenParameter(token, version, device)),completion)
}
//获取账户信息
fun ApiHelper.getAccount(scope: CoroutineScope, byId: String, completion: CompletionAction<AccountModel>) {
    // byId selects whose account is fetched; it is wrapped in GetAccountParameter.
    request(scope,service.getAccount(GetAccountParameter(byId)),completion)
}

fun ApiHelper.updateAvatar(scope: CoroutineScope, url: String, completion: CompletionAction<BlankModel>) {

    val map = HashMap<String, Any>()

    map["url"] = url

    request(scope,service.updateAvatar(map),completion)
}
//设置课程表
fun ApiHelper.setMyTimetable(
    scope: CoroutineScope,
    table: Timetable,
    completion: CompletionAction<BlankModel>
) {

    val map = HashMap<String, Any>()

    // The Timetable object is stored in the map as a whole, not split into separate fields.
    map["timetable"] = table

    request(scope,service.setMyTimetable(map),completion)
}
