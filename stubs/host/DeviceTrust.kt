// The host's part of the device's certificate store. Under Robolectric the device's trust store is
// the JVM's (the platform's trust manager reads it): installing a certificate puts it beside the
// JVM's own CAs in a store that the JVM then reads, as a user installs one on a device. The app's
// own checks (chain, validity and host name) stay as they are.
package com.telvania.chat.stub.host

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate

object DeviceTrust {
    private const val PASSWORD = "changeit"
    private val installed = LinkedHashMap<String, X509Certificate>()

    /** Trusts [certificate] from now on, for clients built after this call. */
    @Synchronized
    fun install(certificate: X509Certificate) {
        installed[certificate.subjectX500Principal.name + certificate.serialNumber] = certificate
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val system = KeyStore.getInstance(KeyStore.getDefaultType())
        File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { system.load(it, null) }
        system.aliases().toList().forEach { store.setCertificateEntry(it, system.getCertificate(it)) }
        installed.values.forEachIndexed { index, it -> store.setCertificateEntry("installed-$index", it) }
        val file = File.createTempFile("device-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }
}
