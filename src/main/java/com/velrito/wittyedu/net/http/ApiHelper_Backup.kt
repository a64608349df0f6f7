/*
 * Uploads the given blocker list to the server as a backup, keyed by the current account's id.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.other.model.BlockerModel
import com.velrito.wittyedu.net.http.request.BackupBlackListParameter
import com.velrito.wittyedu.net.http.response.BlankModel

import kotlinx.coroutines.CoroutineScope

/*
***************
备份相关
***************

 */

fun ApiHelper.backupBlocker(scope: CoroutineScope, blocker: List<BlockerModel>, completion: CompletionAction<BlankModel>) {
    // With no current account, the id falls back to an empty string and the request is still sent.
    val id = accountManager.currentAccount?.id ?: ""

    request(scope,service.backupBlocker(id, BackupBlackListParameter(blocker)),completion)
}
