// Stand-in (só testes): o provedor "AndroidKeyStore" do Android, que o Robolectric não tem; as chaves ficam em memória.
package com.gardetix.rpm.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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

/**
 * O provedor "AndroidKeyStore": um KeyStore que guarda chaves secretas por alias e um KeyGenerator AES que cria a
 * chave no alias do [KeyGenParameterSpec]. [instalar] o registra no lugar de outro de mesmo nome.
 */
class ChaveiroAndroid : Provider(NOME, "1.0", "stand-in do AndroidKeyStore (chaves em memória)") {
    init {
        put("KeyStore.$NOME", Loja::class.java.name)
        put("KeyGenerator.AES", Gerador::class.java.name)
    }

    companion object {
        private const val NOME = "AndroidKeyStore"
        /**
         * Keys live in this static in-memory map, shared by every Loja and Gerador in the process,
         * whereas the real AndroidKeyStore keeps them in secure storage outside the app process.
         */
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        fun instalar() {
            if (Security.getProvider(NOME) is ChaveiroAndroid) return
            Security.removeProvider(NOME)
            Security.addProvider(ChaveiroAndroid())
        }
    }

    class Loja : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            chaves[alias] = key as? SecretKey ?: throw UnsupportedOperationException("só chaves secretas")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys.toList())
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Gerador : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var aleatorio = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("precisa de um KeyGenParameterSpec")
            random?.let { aleatorio = it }
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("precisa de um KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("precisa de um KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("KeyGenerator sem init")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { aleatorio.nextBytes(it) }
            // Returns a plain SecretKeySpec whose bytes can be read and which ignores the spec's
            // purposes and block modes. A real AndroidKeyStore key does not export its material
            // and enforces those restrictions.
            return SecretKeySpec(bytes, "AES").also { chaves[s.keystoreAlias] = it }
        }
    }
}
