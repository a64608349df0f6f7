package com.velrito.wittyedu.net.http.response

import com.velrito.wittyedu.model.account.AccountModel

/**
 * Reply of /login/teacher and /account/new/teacher.
 */
class LoginResultModel {
    // 0: the code is right but the phone has no account yet (register next); 1: signed in
    var status = 0

    // the phone the code was checked for
    var user: String? = null

    // the signed-in account, with its token (status 1)
    var account: AccountModel? = null
}
