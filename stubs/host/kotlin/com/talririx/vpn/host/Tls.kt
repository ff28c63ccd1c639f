// Stand-in for the vendor's back end: the TLS identity of the local stand-in server (a self-signed
// certificate made here, not the vendor's) and the trust that lets the app's HTTPS calls accept it.
package com.talririx.vpn.host

import java.io.File
import java.net.URL
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

object Tls {
    private const val PASS = "changeit"
    private val hostsFile get() = File(System.getProperty("jdk.net.hosts.file") ?: "stubs/hosts")

    /** Key pair + self-signed certificate, SANs = every name of the hosts file and 127.0.0.1. */
    val keyStoreFile = File("target/backend-tls.p12")

    /** The names the hosts file maps (all to this machine). */
    fun names(): List<String> = hostsFile.readLines()
        .flatMap { it.substringBefore('#').trim().split(Regex("\\s+")).drop(1) }.filter { it.isNotEmpty() }

    @Synchronized
    fun keyStore(): KeyStore {
        if (!keyStoreFile.exists() || keyStoreFile.lastModified() < hostsFile.lastModified()) {
            keyStoreFile.absoluteFile.parentFile.mkdirs()
            keyStoreFile.delete()
            val san = (names().map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-keystore", keyStoreFile.path, "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS, "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=vendor back-end stand-in", "-ext", "SAN=$san")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool failed: $out" }
        }
        return KeyStore.getInstance(keyStoreFile, PASS.toCharArray())
    }

    /** Server side: SunJSSE with the stand-in's key. */
    fun serverContext(): SSLContext {
        warmUpSunJsse()
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore(), PASS.toCharArray()) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * Under Robolectric, Conscrypt is the first security provider, and SunJSSE's NamedGroup table, built once
     * per JVM, dies on Conscrypt's EC parameters (InvalidParameterException: unhandled field ECFieldF2m).
     * Build that table once with Conscrypt set aside; afterwards SunJSSE works beside Conscrypt.
     */
    @Synchronized private fun warmUpSunJsse() {
        val conscrypt = Security.getProviders().withIndex().firstOrNull { it.value.name == "Conscrypt" }
        conscrypt?.let { Security.removeProvider(it.value.name) }
        try {
            listOf("NamedGroup", "SignatureScheme", "SupportedGroupsExtension\$SupportedGroups")
                .forEach { runCatching { Class.forName("sun.security.ssl.$it", true, null) } }
        } finally {
            conscrypt?.let { Security.insertProviderAt(it.value, it.index + 1) }
        }
    }

    /** Client side: every later HttpsURLConnection of this JVM trusts the JDK's CAs plus the stand-in's certificate. */
    fun trustInThisJvm() {
        val trust = runCatching { KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), PASS.toCharArray()) }
            .getOrElse { KeyStore.getInstance("PKCS12").apply { load(null) } }
        trust.setCertificateEntry("vendor-backend-stand-in", keyStore().getCertificate("backend"))
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        val context = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        // Android's HttpURLConnection is OkHttp's, which accepts PATCH; the JVM's refuses it. Once per JVM.
        val client = OkHttpClient.Builder().sslSocketFactory(context.socketFactory, tmf.trustManagers[0] as X509TrustManager).build()
        runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(client)) }
    }
}
