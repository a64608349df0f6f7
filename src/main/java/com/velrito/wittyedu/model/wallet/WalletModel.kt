package com.velrito.wittyedu.model.wallet

/**
 * 钱包, JSON key "walletInfo"; amounts in fen.
 */
class WalletModel {
    var income: Income = Income()

    class Income {
        //可提现
        var free: Int = 0

        //已结算
        var resolve: Int = 0

        //待结算
        var wait: Int = 0
    }
}
