package com.velrito.wittyedu.manager.account

import com.tencent.mmkv.MMKV
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.model.account.Account
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.account.TeacherInfo

/**
 * 账户存储: each account's row (Account, from AccountModel.toEntity) kept as JSON in the MMKV store
 * "AccountManager", plus which account is signed in and its token, which the row does not hold.
 */
class AccountDB internal constructor() {

    private val mmkv: MMKV
        get() = MMKV.mmkvWithID("AccountManager")

    fun insertOrReplace(account: AccountModel) {
        put(account.toEntity())
    }

    fun updateAccount(id: String, phone: String) {
        get(id)?.let {
            it.phone = phone
            put(it)
        }
    }

    fun updateAccount(id: String, info: TeacherInfo?) {
        get(id)?.let {
            it.teacherInfo = info?.toJson()
            put(it)
        }
    }

    /** The signed-in account with its token, or null. */
    internal fun current(): AccountModel? {
        val id = mmkv.decodeString("current") ?: return null
        return get(id)?.toModel()?.also { it.token = mmkv.decodeString("token") }
    }

    internal fun setCurrent(account: AccountModel) {
        mmkv.encode("current", account.id)
        mmkv.encode("token", account.token)
    }

    internal fun clearCurrent() {
        mmkv.removeValueForKey("current")
        mmkv.removeValueForKey("token")
    }

    private fun get(id: String): Account? = mmkv.decodeString("account/$id")?.fromJson(Account::class.java)

    private fun put(account: Account) {
        mmkv.encode("account/${account.id}", account.toJson())
    }
}
