package com.velrito.wittyedu.manager.other.model

/**
 * One blocked session in the backup: type 0 push muted, type 1 messages blocked.
 */
class BlockerModel(val id: String, val type: Int)
