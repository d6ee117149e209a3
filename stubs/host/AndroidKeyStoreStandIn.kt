// Stand-in of the device's Android keystore, which a JVM under Robolectric lacks: a java.security
// provider named "AndroidKeyStore" whose AES KeyGenerator makes a key from a KeyGenParameterSpec and
// keeps it under the spec's alias, and whose KeyStore reads, lists and deletes the keys kept. The
// keys are plain AES keys that the JVM's own Cipher uses; they live in memory only and, unlike a
// device's, need no user authentication. The host registers it (install) before the app runs.
package com.telvania.chat.stub.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in of the Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    private class Entry(val key: SecretKey, val created: Date)

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("Only secret keys are kept")
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Encoded keys are not kept")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Certificates are not kept")

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The keystore can't be written out")

        // Like the device's, it is loaded with no stream; the keys are already there.
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("The keystore is loaded with null")
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is needed")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed")
            random?.let { this.random = it }
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is needed")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[spec.keystoreAlias] = Entry(key, Date())
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Registers this provider in place of any earlier one, with no keys. */
        fun install() {
            entries.clear()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        /** The aliases of the keys the app created. */
        fun aliases(): Set<String> = entries.keys.toSet()
    }
}
