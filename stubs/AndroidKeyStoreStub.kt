/*
 * Stand-in for the Android Keystore, which does not exist on the JVM under Robolectric (the host here).
 * A java.security.Provider named "AndroidKeyStore" with a KeyStore over an in-memory map and an AES
 * KeyGenerator that reads the alias and size from KeyGenParameterSpec, so that MasterKeys and
 * EncryptedSharedPreferences run for real: values are stored encrypted with keys kept here.
 * HostApp installs it for every Robolectric run (src/test/resources/robolectric.properties).
 */
package org.dalvavik.stubs

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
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

class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStub.install()
    }
}

object AndroidKeyStoreStub {
    val entries = ConcurrentHashMap<String, Key>()

    fun install() {
        // Each Robolectric sandbox has its own class loader: the provider of an earlier one is replaced.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory Android Keystore stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", MapKeyStore::class.java.name)
                put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
            }
        })
    }
}

class MapKeyStore : KeyStoreSpi() {
    private val map get() = AndroidKeyStoreStub.entries
    override fun engineGetKey(alias: String, password: CharArray?): Key? = map[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (map.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { map[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) { map[alias] = SecretKeySpec(key, "AES") }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { map.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(map.keys.toList())
    override fun engineContainsAlias(alias: String) = map.containsKey(alias)
    override fun engineSize() = map.size
    override fun engineIsKeyEntry(alias: String) = map.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
    override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) bits = spec.keySize
        engineInit(random)
    }

    override fun engineGenerateKey(): SecretKey {
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        alias?.let { AndroidKeyStoreStub.entries[it] = key }
        return key
    }
}
