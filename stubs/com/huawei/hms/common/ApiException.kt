// Stands in for Huawei Mobile Services' error type (com.huawei.hms.common.ApiException), which Maven Central
// does not serve.
package com.huawei.hms.common

class ApiException(message: String?) : Exception(message)
