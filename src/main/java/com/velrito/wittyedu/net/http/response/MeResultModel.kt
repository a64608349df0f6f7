/*
 * Parses the lesson count and wallet info, and sums the wallet's income parts.
 */
package com.velrito.wittyedu.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.model.wallet.WalletModel

/**
 * 有关我的钱包相关信息
 */
class MeResultModel {
    var lessonCnt = 0
    @SerializedName("walletInfo")
    var wallet:WalletModel? = null


    /**
     * Adds free, resolve and wait income, so 10, 5 and 3 give 18, and returns 0 when wallet is
     * null.
     */
    fun getTotalIncome():Int{
        var income = 0
        wallet?.let {
                wallet ->
            income += wallet.income.free
            income += wallet.income.resolve
            income += wallet.income.wait
        }
        return income
    }
}
