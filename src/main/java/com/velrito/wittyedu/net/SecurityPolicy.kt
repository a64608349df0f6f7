package com.velrito.wittyedu.net

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The certificates the HTTP clients trust. The tree ships no certificate of its own, so loadCert takes
 * the platform's CA store; OkHttpFactory builds its clients with it.
 */
class SecurityPolicy private constructor() {

    companion object {
        val INSTANCE = SecurityPolicy()
    }

    var trustManager: X509TrustManager? = null
        private set

    var socketFactory: SSLSocketFactory? = null
        private set

    fun loadCert() {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        val manager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        socketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(manager), null) }.socketFactory
        trustManager = manager
    }
}
