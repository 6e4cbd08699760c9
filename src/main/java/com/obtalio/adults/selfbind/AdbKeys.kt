/*
 * Keeps one RSA key pair for adb in the app's files directory. keyPair returns the in-memory copy;
 * failing that it loads the PKCS#8 private key and takes the public key from the stored
 * certificate. If neither exists it generates a 2048-bit pair and writes both files. certificate
 * rereads the certificate file once keyPair has ensured it exists.
 */
package com.obtalio.adults.selfbind

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The app's RSA adb key pair and its self-signed certificate, kept in the app's files directory.
 *
 * Generation and certificate self-signing are done locally with BouncyCastle.
 */
internal object AdbKeys {

    private const val TAG = "SelfBindAdbKeys"

    private const val KEY_FILE = "selfbind-adb.pk8"
    private const val CERT_FILE = "selfbind-adb.crt"
    private const val SUBJECT = "CN=Example, O=Example, C=EG"
    private const val KEY_BITS = 2048

    // Ten 365-day years.
    private const val VALIDITY_MS = 1000L * 60 * 60 * 24 * 365 * 10

    /**
     * Set only inside the synchronized keyPair, so concurrent first calls generate and store just
     * one pair per process.
     */
    @Volatile
    private var cached: KeyPair? = null

    /** The app's adb key pair, generated and persisted on first use. */
    @Synchronized
    fun keyPair(context: Context): KeyPair = cached ?: (load(context) ?: generate().also {
        // store runs before caching, so if writing throws nothing is cached and the next call
        // tries again.
        store(context, it)
    }).also { cached = it }

    /** The stored self-signed certificate for [keyPair]. */
    fun certificate(context: Context): Certificate =
        keyPair(context).public?.let { readCert(context) }
            ?: error("certificate missing after key pair was prepared")

    // --- Storage ---

    private fun load(context: Context): KeyPair? {
        val keyFile = File(context.filesDir, KEY_FILE)
        val certFile = File(context.filesDir, CERT_FILE)
        // Both files are needed because the public key is recovered only from the certificate; if
        // either is missing a new pair is generated and overwrites the other.
        if (!keyFile.exists() || !certFile.exists()) return null
        return try {
            // The key file holds the PKCS#8 DER bytes that store wrote from pair.private.encoded.
            val private = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            val public = FileInputStream(certFile).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }.publicKey
            KeyPair(public, private)
        } catch (e: Exception) {
            Log.e(TAG, "Could not load the stored adb key; regenerating", e)
            // Removing the unreadable files makes keyPair fall through to generating and storing a
            // new pair.
            keyFile.delete(); certFile.delete()
            null
        }
    }

    /**
     * Throws if the file is missing or unparsable.
     */
    private fun readCert(context: Context): Certificate =
        FileInputStream(File(context.filesDir, CERT_FILE)).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }

    private fun generate(): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply {
            initialize(KEY_BITS, SecureRandom())
        }.generateKeyPair()

    private fun store(context: Context, pair: KeyPair) {
        // Signing happens before any write, so a signing failure leaves no half-written files.
        val cert = selfSign(pair)
        File(context.filesDir, KEY_FILE).writeBytes(pair.private.encoded)
        File(context.filesDir, CERT_FILE).writeBytes(cert.encoded)
    }

    private fun selfSign(pair: KeyPair): X509Certificate {
        val now = System.currentTimeMillis()
        val dn = X500Name(SUBJECT)
        // Issuer and subject share one name, and the serial is the current time in milliseconds.
        val builder = JcaX509v3CertificateBuilder(
            dn, BigInteger.valueOf(now), Date(now), Date(now + VALIDITY_MS), dn, pair.public
        )
        // The pair's own private key signs the certificate, which is what makes it self-signed.
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(pair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}
