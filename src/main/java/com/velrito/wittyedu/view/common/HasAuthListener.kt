/*
 * Listener for an HTTP reply that checks the account manager's auth flag when the reply arrives
 * and opens the main screen only if that flag is set.
 */
package com.velrito.wittyedu.view.common

import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.net.http.HttpResult
import com.velrito.wittyedu.view.MainActivity

class HasAuthListener(private val activity: WebViewActivity) : (HttpResult) -> Unit {

    override fun invoke(result: HttpResult) {

        if (accountManager.hasAuth) {
            MainActivity.launch(activity)
        }
    }
}
