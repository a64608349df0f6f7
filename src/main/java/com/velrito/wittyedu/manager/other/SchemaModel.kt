package com.velrito.wittyedu.manager.other

/**
 * A parsed app link `<refer>://<order>?<parameters>`, e.g. teacher://moment?id=1.
 */
class SchemaModel(val refer: String, val order: String, val parameters: Map<String, String>?)
