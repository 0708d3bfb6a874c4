/*
 * Implements the byte-level cryptography used elsewhere: randomness, hashes and HMAC, HKDF keys,
 * Ed25519, NaCl-style X25519 boxes and secretbox, AES-GCM and XEdDSA content signatures. Sealing a
 * box derives a shared key with X25519 and HSalsa20, then runs secretbox. In secretbox, one
 * XSalsa20 stream first yields the one-time Poly1305 key and then encrypts. Data-key envelopes are
 * box bundles behind a zero byte. Content signing does its own Edwards25519 arithmetic with
 * BigInteger in the private Edwards object. Verification maps the X25519 key to an Edwards key and
 * reuses ed25519Verify. The only shared state is one SecureRandom.
 */
package com.zenmerex.app.core.crypto

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * The primitives under every sealed value and signature. Keys are raw 32-byte arrays:
 * - Ed25519 for the account identity (secret = 32-byte seed);
 * - X25519 boxes (NaCl crypto_box: X25519 + XSalsa20-Poly1305), a bundle being
 *   `ephemeral public key (32) || nonce (24) || box`;
 * - data-key envelopes: `0x00 || bundle`;
 * - secretbox: NaCl crypto_secretbox, `tag (16) || ciphertext`, the nonce kept by the caller;
 * - AES-256-GCM: `nonce (12) || ciphertext || tag (16)`;
 * - content signatures made with an X25519 secret and checked with its X25519 public key (XEdDSA).
 * Every `open`/`decrypt`/`verify` returns null or false on a wrong key or changed bytes.
 */
object Crypto {
    /**
     * Feeds randomBytes and so every nonce, ephemeral box key and the random part of XEdDSA
     * signing.
     */
    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    /**
     * A new MessageDigest per call, since instances keep state between updates.
     */
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA256", key, data)

    fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA512", key, data)

    private fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(alg).run { init(SecretKeySpec(key, alg)); doFinal(data) }

    /** A 32-byte key for [usage] and [path] from [master] (HKDF-SHA256: salt = usage, info = path joined by '/'). */
    fun deriveKey(master: ByteArray, usage: String, path: List<String>): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // Salt is the UTF-8 usage and info the path joined with '/'. So path [a, b] and [a/b]
        // derive the same key.
        hkdf.init(HKDFParameters(master, usage.encodeToByteArray(), path.joinToString("/").encodeToByteArray()))
        // Only the first 32 output bytes are taken.
        return ByteArray(32).also { hkdf.generateBytes(it, 0, 32) }
    }

    // ── Ed25519 ──

    fun ed25519PublicKey(secret: ByteArray): ByteArray =
        ByteArray(32).also { Ed25519.generatePublicKey(secret, 0, it, 0) }

    /**
     * Ed25519.sign takes the 32-byte seed and works out the public key itself; the result is R
     * followed by S, 64 bytes.
     */
    fun ed25519Sign(secret: ByteArray, message: ByteArray): ByteArray =
        ByteArray(64).also { Ed25519.sign(secret, 0, message, 0, message.size, it, 0) }

    /**
     * Wrong sizes return false before the library is called, and anything it throws counts as a
     * failed check.
     */
    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        publicKey.size == 32 && signature.size == 64 &&
            runCatching { Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.size) }.getOrDefault(false)

    // ── X25519 boxes ──

    fun boxPublicKey(secretKey: ByteArray): ByteArray =
        ByteArray(32).also { X25519.scalarMultBase(secretKey, 0, it, 0) }

    /** The box secret key for a 32-byte seed: the first half of its SHA-512, as libsodium does. */
    fun boxSecretKeyFromSeed(seed: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(seed).copyOf(32)

    /** Seal [plain] to [recipientPublicKey] with a fresh ephemeral key: `ephemeral pk || nonce || box`. */
    fun sealBoxBundle(plain: ByteArray, recipientPublicKey: ByteArray): ByteArray {
        // A fresh ephemeral secret per call, so sealing the same plain text twice gives different
        // bundles.
        val ephemeral = randomBytes(32)
        val nonce = randomBytes(24)
        // boxKey fails only on a malformed or low-order recipient key, which here throws instead
        // of returning null.
        val box = secretboxSeal(plain, nonce, boxKey(ephemeral, recipientPublicKey) ?: error("bad public key"))
        // Bytes 0-31 are the ephemeral public key, 32-55 the nonce, then the 16-byte tag and the
        // ciphertext.
        return boxPublicKey(ephemeral) + nonce + box
    }

    fun openBoxBundle(bundle: ByteArray, secretKey: ByteArray): ByteArray? {
        // 72 bytes is the least: key, nonce and a tag over empty plain text.
        if (bundle.size < 32 + 24 + 16) return null
        // The recipient's secret with the ephemeral public key gives the same shared key the
        // sender got the other way round.
        val key = boxKey(secretKey, bundle.copyOfRange(0, 32)) ?: return null
        return secretboxOpen(bundle.copyOfRange(56, bundle.size), bundle.copyOfRange(32, 56), key)
    }

    /**
     * openDataKeyEnvelope refuses any first byte other than this 0.
     */
    fun sealDataKeyEnvelope(dataKey: ByteArray, recipientPublicKey: ByteArray): ByteArray =
        byteArrayOf(0) + sealBoxBundle(dataKey, recipientPublicKey)

    fun openDataKeyEnvelope(envelope: ByteArray, secretKey: ByteArray): ByteArray? =
        if (envelope.isEmpty() || envelope[0] != 0.toByte()) null
        else openBoxBundle(envelope.copyOfRange(1, envelope.size), secretKey)

    /** crypto_box_beforenm: HSalsa20 of the X25519 shared secret; null for a degenerate public key. */
    private fun boxKey(secretKey: ByteArray, publicKey: ByteArray): ByteArray? {
        val shared = ByteArray(32)
        // calculateAgreement returns false for a low-order public key, whose shared secret would
        // carry no key material.
        if (publicKey.size != 32 || !X25519.calculateAgreement(secretKey, 0, publicKey, 0, shared, 0)) return null
        // HSalsa20 with a zero input turns the raw shared secret into the box key.
        return hsalsa20(shared, ByteArray(16))
    }

    private fun hsalsa20(key: ByteArray, input: ByteArray): ByteArray {
        // Four bytes from i read as one little-endian 32-bit word.
        fun le(b: ByteArray, i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8) or
            ((b[i + 2].toInt() and 0xff) shl 16) or ((b[i + 3].toInt() and 0xff) shl 24)
        val s = IntArray(16)
        // The four Salsa20 constant words sit on the diagonal of the state.
        s[0] = 0x61707865; s[5] = 0x3320646e; s[10] = 0x79622d32; s[15] = 0x6b206574
        for (i in 0 until 4) {
            // Key words fill positions 1-4 and 11-14; the 16-byte input fills 6-9.
            s[1 + i] = le(key, 4 * i); s[11 + i] = le(key, 16 + 4 * i); s[6 + i] = le(input, 4 * i)
        }
        val x = IntArray(16)
        Salsa20Engine.salsaCore(20, s, x)
        // salsaCore adds the input words at the end; HSalsa20 takes words 0,5,10,15,6..9 without it.
        val out = ByteArray(32)
        // The eight chosen words go out little-endian at out[4n..4n+3], 32 bytes in all.
        intArrayOf(0, 5, 10, 15, 6, 7, 8, 9).forEachIndexed { n, w ->
            val v = x[w] - s[w]
            for (b in 0 until 4) out[4 * n + b] = (v ushr (8 * b)).toByte()
        }
        return out
    }

    // ── secretbox (XSalsa20-Poly1305) ──

    fun secretboxSeal(plain: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray {
        // The caller owns the nonce; XSalsa20Engine needs it to be 24 bytes, and a nonce reused
        // under one key repeats the keystream.
        val (stream, macKey) = xsalsa(nonce, key)
        // Encryption starts at keystream byte 32, after the bytes spent on the MAC key.
        val ct = ByteArray(plain.size).also { stream.processBytes(plain, 0, plain.size, it, 0) }
        // The tag covers the ciphertext only and is put first.
        return poly1305(macKey, ct) + ct
    }

    fun secretboxOpen(box: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        // Sizes are checked first, so malformed input gives null instead of a library exception.
        if (box.size < 16 || nonce.size != 24 || key.size != 32) return null
        val (stream, macKey) = xsalsa(nonce, key)
        val ct = box.copyOfRange(16, box.size)
        // The tag is compared in constant time before anything is decrypted, so a changed byte
        // yields null and no plain text.
        if (!MessageDigest.isEqual(poly1305(macKey, ct), box.copyOf(16))) return null
        return ByteArray(ct.size).also { stream.processBytes(ct, 0, ct.size, it, 0) }
    }

    /** The keystream positioned at byte 32, and its first 32 bytes as the one-time Poly1305 key. */
    private fun xsalsa(nonce: ByteArray, key: ByteArray): Pair<XSalsa20Engine, ByteArray> {
        val stream = XSalsa20Engine().apply { init(true, ParametersWithIV(KeyParameter(key), nonce)) }
        // Encrypting 32 zero bytes gives the first 32 keystream bytes as the Poly1305 key and
        // moves the stream to byte 32.
        val macKey = ByteArray(32).also { stream.processBytes(ByteArray(32), 0, 32, it, 0) }
        return stream to macKey
    }

    private fun poly1305(key: ByteArray, data: ByteArray): ByteArray {
        // Poly1305 with no block cipher takes the 32-byte key directly as r and s.
        val mac = Poly1305().apply { init(KeyParameter(key)); update(data, 0, data.size) }
        return ByteArray(16).also { mac.doFinal(it, 0) }
    }

    // ── AES-256-GCM ──

    fun aesGcmEncrypt(
        key: ByteArray,
        plaintext: ByteArray,
        nonce: ByteArray = randomBytes(12),
        aad: ByteArray? = null,
    ): ByteArray {
        // A new Cipher per call, since a Cipher instance keeps per-operation state.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // 128-bit tag. The default nonce is 12 random bytes; a nonce passed in must not repeat
        // under the same key.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        if (aad != null) c.updateAAD(aad)
        // The nonce is put in front so decryption can read it back; the JCE output already ends
        // with the tag.
        return nonce + c.doFinal(plaintext)
    }

    fun aesGcmDecrypt(key: ByteArray, payload: ByteArray, aad: ByteArray? = null): ByteArray? {
        // 28 bytes is a nonce plus a tag over empty text.
        if (payload.size < 12 + 16) return null
        // A wrong key, changed bytes, different aad or a bad key length all come back as null.
        return runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, payload, 0, 12))
            if (aad != null) c.updateAAD(aad)
            c.doFinal(payload, 12, payload.size - 12)
        }.getOrNull()
    }

    // ── content signatures: XEdDSA over the X25519 content key ──

    /** Signs with an X25519 secret key; [contentVerify] checks it with the matching [boxPublicKey]. */
    fun contentSign(secretKey: ByteArray, message: ByteArray): ByteArray {
        // Clamping yields the scalar X25519 uses, so the Edwards point here corresponds to
        // boxPublicKey's Montgomery key.
        val k = secretKey.copyOf(32).also(X25519::clampPrivateKey)
        val kq = scalar(k)
        val e = Edwards.encode(Edwards.mul(kq, Edwards.B))
        // The public point is taken with its sign bit clear; a set bit means signing with -k.
        val a = if (e[31].toInt() and 0x80 != 0) Edwards.Q.subtract(kq).mod(Edwards.Q) else kq
        // With the bit cleared, e equals the key contentVerify derives from the u-coordinate,
        // which always has sign 0.
        e[31] = (e[31].toInt() and 0x7f).toByte()
        // XEdDSA's hash prefix for the nonce: first byte 0xfe, the other 31 bytes 0xff.
        val prefix = ByteArray(32) { 0xff.toByte() }.also { it[0] = 0xfe.toByte() }
        // The nonce mixes the scalar, the message and 64 random bytes, so signing one message
        // twice gives different signatures.
        val r = scalar(sha512(prefix, Edwards.le(a), message, randomBytes(64)))
        val bigR = Edwards.encode(Edwards.mul(r, Edwards.B))
        // h = SHA-512(R || A || M) mod Q, the same value Ed25519 verification recomputes.
        val h = scalar(sha512(bigR, e, message))
        // Standard Ed25519 layout R || S with S = r + h·a mod Q, which is why ed25519Verify can
        // check it.
        return bigR + Edwards.le(r.add(h.multiply(a)).mod(Edwards.Q))
    }

    fun contentVerify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        // The top bit is masked and the bytes reversed to read u as a little-endian number.
        val u = BigInteger(1, publicKey.copyOf().apply { this[31] = (this[31].toInt() and 0x7f).toByte() }.reversedArray())
        // u must be below P, and u = P - 1 is refused because u + 1 would be zero and have no
        // inverse.
        if (u >= Edwards.P || u.add(BigInteger.ONE).mod(Edwards.P).signum() == 0) return false
        // Montgomery u to Edwards y = (u - 1) / (u + 1), sign bit 0.
        val y = u.subtract(BigInteger.ONE).multiply(u.add(BigInteger.ONE).modInverse(Edwards.P)).mod(Edwards.P)
        // le(y) is y's 32-byte encoding with the sign bit 0, matching the cleared bit in
        // contentSign.
        return ed25519Verify(Edwards.le(y), message, signature)
    }

    /**
     * Hashes the parts one after another, as if concatenated.
     */
    private fun sha512(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").run { parts.forEach(::update); digest() }

    /** Little-endian bytes as a number mod the group order. */
    private fun scalar(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray()).mod(Edwards.Q)

    /** Edwards25519 in extended coordinates (X, Y, Z, T), enough for XEdDSA signing. */
    private object Edwards {
        // Field prime 2^255 - 19.
        val P: BigInteger = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19))
        // Order of the base point's group, which all scalars are reduced by.
        val Q: BigInteger = BigInteger.TWO.pow(252).add(BigInteger("27742317777372353535851937790883648493"))
        // Curve constant d = -121665 / 121666 mod P.
        private val D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        // The neutral point (0, 1) in extended coordinates, where mul starts.
        private val ZERO = arrayOf(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
        // Base point with y = 4/5 and x found as a square root mod P, taken even.
        val B: Array<BigInteger> = run {
            val y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)
            val x2 = y.pow(2).subtract(BigInteger.ONE).multiply(D.multiply(y.pow(2)).add(BigInteger.ONE).modInverse(P)).mod(P)
            // Candidate root x2^((P+3)/8); when its square misses, multiplying by 2^((P-1)/4), a
            // square root of -1, fixes it.
            var x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
            if (x.pow(2).subtract(x2).mod(P).signum() != 0) {
                x = x.multiply(BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)).mod(P)
            }
            if (x.testBit(0)) x = P.subtract(x)
            arrayOf(x, y, BigInteger.ONE, x.multiply(y).mod(P))
        }

        // Unified addition for the twisted curve with a = -1; it also doubles a point, so mul uses
        // it for both steps.
        fun add(p: Array<BigInteger>, q: Array<BigInteger>): Array<BigInteger> {
            val a = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P)
            val b = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P)
            val c = p[3].multiply(D).shiftLeft(1).multiply(q[3]).mod(P)
            val d = p[2].shiftLeft(1).multiply(q[2]).mod(P)
            val e = b.subtract(a); val f = d.subtract(c); val g = d.add(c); val h = b.add(a)
            return arrayOf(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P))
        }

        // Left-to-right double-and-add over k's bits. For k = 5 (binary 101) acc goes P, 2P, 4P +
        // P = 5P; k = 0 gives the neutral point.
        fun mul(k: BigInteger, p: Array<BigInteger>): Array<BigInteger> {
            var acc = ZERO
            for (i in k.bitLength() - 1 downTo 0) {
                acc = add(acc, acc)
                if (k.testBit(i)) acc = add(acc, p)
            }
            return acc
        }

        fun encode(p: Array<BigInteger>): ByteArray {
            // Dividing by Z gives the affine x and y.
            val zi = p[2].modInverse(P)
            val x = p[0].multiply(zi).mod(P)
            // y is encoded little-endian, and x's low bit goes into the top bit of the last byte.
            val out = le(p[1].multiply(zi).mod(P))
            if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
            return out
        }

        /** 32 little-endian bytes of [n] (0 <= n < 2^256). */
        fun le(n: BigInteger): ByteArray {
            // toByteArray is big-endian and may lead with a sign byte; keeping the last 32 bytes
            // drops it. Reversing and padding the high end then gives 32 bytes, e.g. n = 1 becomes
            // 1 followed by 31 zeros.
            val be = n.toByteArray().takeLast(32).toByteArray()
            return be.reversedArray() + ByteArray(32 - be.size)
        }
    }
}
