/*
 * Encrypts a payload to a server's P-256 public key and decrypts data sent back to a client's key,
 * using ephemeral ECDH, HKDF-SHA256 and AES-256-GCM. seal makes a fresh ephemeral key pair and a
 * random 12-byte nonce, derives a 32-byte key, and encrypts with the context as associated data;
 * the caller sends the three Sealed fields. open does the reverse, starting from a PKCS#8 private
 * key and the peer's X.509 ephemeral public key. Lengths and decoded keys are checked before any
 * key agreement, with each check failing through invalid(). Derived keys and intermediate secrets
 * are zeroed in finally blocks.
 */
package de.soldevel.couchpotatoplayer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ECDH P-256 / HKDF-SHA256 / AES-256-GCM helper for Google Drive pairing.
 */
public final class GoogleDrivePairingCrypto {
    /**
     * Output of seal: the ephemeral public key in X.509 encoding, the 12-byte nonce, and the GCM
     * ciphertext with its 16-byte tag appended.
     */
    public static final class Sealed {
        public final byte[] publicKey;
        public final byte[] nonce;
        public final byte[] ciphertext;

        private Sealed(byte[] publicKey, byte[] nonce, byte[] ciphertext) {
            this.publicKey = publicKey;
            this.nonce = nonce;
            this.ciphertext = ciphertext;
        }
    }

    /**
     * Limits enforced through bounded(); open allows ciphertext up to MAX_PLAINTEXT_BYTES + 16 to
     * make room for the GCM tag.
     */
    public static final int MAX_CONTEXT_BYTES = 4096;
    public static final int MAX_PLAINTEXT_BYTES = 1024 * 1024;
    public static final int MAX_KEY_BYTES = 1024;

    /**
     * HKDF info label; both sides must use identical bytes, since any change alters every derived
     * key.
     */
    private static final byte[] INFO = "CPP Android pairing v1".getBytes(StandardCharsets.UTF_8);
    private static final BigInteger P256_PRIME = new BigInteger(
        "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
    /**
     * Built by hand in the static block so validateCurve can compare a decoded key's parameters
     * field by field and reject keys on any other curve.
     */
    private static final ECParameterSpec P256;

    static {
        ECFieldFp field = new ECFieldFp(P256_PRIME);
        BigInteger a = P256_PRIME.subtract(BigInteger.valueOf(3));
        BigInteger b = new BigInteger(
            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);
        EllipticCurve curve = new EllipticCurve(field, a, b);
        ECPoint generator = new ECPoint(
            new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16),
            new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16));
        // The final argument is the cofactor 1, which validateCurve compares with !=.
        P256 = new ECParameterSpec(curve, generator,
            new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16), 1);
    }

    private GoogleDrivePairingCrypto() {
    }

    public static KeyPair createKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    /**
     * Context must be 1 to 4096 bytes, while plaintext may be empty; an empty plaintext yields a
     * 16-byte ciphertext that holds only the tag. Each call gets its own ephemeral key and nonce.
     */
    public static Sealed seal(byte[] serverPublicKey, byte[] context, byte[] plaintext)
        throws GeneralSecurityException {
        bounded(context, 1, MAX_CONTEXT_BYTES);
        bounded(plaintext, 0, MAX_PLAINTEXT_BYTES);
        ECPublicKey peerKey = publicKey(serverPublicKey);
        KeyPair ephemeral = createKeyPair();
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);

        // The key is zeroed in finally, so it is wiped even when encryption throws.
        byte[] key = derive((ECPrivateKey) ephemeral.getPrivate(), peerKey, context);
        try {
            return new Sealed(
                ephemeral.getPublic().getEncoded(),
                nonce,
                crypt(Cipher.ENCRYPT_MODE, key, context, nonce, plaintext));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * The nonce must be exactly 12 bytes and the ciphertext at least 16, the tag length. A tag
     * mismatch from a wrong key, context or altered data makes doFinal throw AEADBadTagException,
     * a GeneralSecurityException.
     */
    public static byte[] open(
        byte[] clientPrivateKey,
        byte[] serverEphemeralPublicKey,
        byte[] context,
        byte[] nonce,
        byte[] ciphertext) throws GeneralSecurityException {
        bounded(context, 1, MAX_CONTEXT_BYTES);
        bounded(nonce, 12, 12);
        bounded(ciphertext, 16, MAX_PLAINTEXT_BYTES + 16);
        bounded(clientPrivateKey, 1, MAX_KEY_BYTES);
        ECPrivateKey privateKey = (ECPrivateKey) KeyFactory.getInstance("EC")
            .generatePrivate(new PKCS8EncodedKeySpec(clientPrivateKey));
        validateCurve(privateKey.getParams());
        // The private scalar must lie in 1 to n−1, so s = 0 and s = n are both rejected.
        if (privateKey.getS().signum() <= 0 || privateKey.getS().compareTo(privateKey.getParams().getOrder()) >= 0) {
            invalid();
        }
        ECPublicKey serverPublicKey = publicKey(serverEphemeralPublicKey);
        byte[] key = derive(privateKey, serverPublicKey, context);
        try {
            return crypt(Cipher.DECRYPT_MODE, key, context, nonce, ciphertext);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Decodes an X.509 EC key, then requires the P-256 parameters, affine coordinates in 0 to p−1,
     * and y² ≡ x³ + ax + b (mod p).
     */
    private static ECPublicKey publicKey(byte[] encoded) throws GeneralSecurityException {
        bounded(encoded, 1, MAX_KEY_BYTES);
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC")
            .generatePublic(new X509EncodedKeySpec(encoded));
        ECParameterSpec params = key.getParams();
        validateCurve(params);
        BigInteger p = ((ECFieldFp) params.getCurve().getField()).getP();
        BigInteger x = key.getW().getAffineX();
        BigInteger y = key.getW().getAffineY();
        // The range check runs before the equation, so unreduced coordinates that only match mod p
        // cannot pass.
        if (x == null || y == null || x.signum() < 0 || y.signum() < 0
            || x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
            invalid();
        }
        // Reject points that do not satisfy the P-256 curve equation.
        BigInteger left = y.multiply(y).mod(p);
        BigInteger right = x.multiply(x).multiply(x)
            .add(params.getCurve().getA().multiply(x))
            .add(params.getCurve().getB())
            .mod(p);
        if (!left.equals(right)) {
            invalid();
        }
        return key;
    }

    /**
     * Rejects null parameters or any mismatch in curve, generator, order or cofactor.
     */
    private static void validateCurve(ECParameterSpec params) throws GeneralSecurityException {
        if (params == null
            || !params.getCurve().equals(P256.getCurve())
            || !params.getGenerator().equals(P256.getGenerator())
            || !params.getOrder().equals(P256.getOrder())
            || params.getCofactor() != P256.getCofactor()) {
            invalid();
        }
    }

    /**
     * The raw ECDH secret is the HKDF input and SHA-256 of the context is the 32-byte salt, so
     * both the derived key and the AAD depend on the context. The 32-byte output sizes the key for
     * AES-256.
     */
    private static byte[] derive(ECPrivateKey privateKey, ECPublicKey publicKey, byte[] context)
        throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        byte[] shared = agreement.generateSecret();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hkdf(shared, digest.digest(context), INFO, 32);
        } finally {
            Arrays.fill(shared, (byte) 0);
        }
    }

    /**
     * Extract computes PRK = HMAC(salt, input); expand chains blocks T(i) = HMAC(PRK, T(i−1) ||
     * info || i). The counter is a single byte, so length is capped at 255 × 32 = 8160. For length
     * 40, two blocks give 32 + 8 bytes.
     */
    static byte[] hkdf(byte[] input, byte[] salt, byte[] info, int length)
        throws GeneralSecurityException {
        if (length < 1 || length > 255 * 32) {
            invalid();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(input);
        byte[] previous = new byte[0];
        byte[] output = new byte[length];
        try {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            for (int offset = 0, counter = 1; offset < length; counter++) {
                // previous starts empty, so the first block is HMAC(PRK, info || 0x01).
                mac.update(previous);
                mac.update(info);
                mac.update((byte) counter);
                // Wipes the old block before the reference is replaced by the new one.
                Arrays.fill(previous, (byte) 0);
                previous = mac.doFinal();
                int count = Math.min(previous.length, length - offset);
                System.arraycopy(previous, 0, output, offset, count);
                offset += count;
            }
            return output;
        } finally {
            Arrays.fill(prk, (byte) 0);
            Arrays.fill(previous, (byte) 0);
        }
    }

    /**
     * Uses a 128-bit tag; the AAD must be set before doFinal and must match on both sides.
     */
    static byte[] crypt(int mode, byte[] key, byte[] aad, byte[] nonce, byte[] data)
        throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    /**
     * A null array counts as invalid, just as an array outside the length range does.
     */
    private static void bounded(byte[] bytes, int minInclusive, int maxInclusive)
        throws GeneralSecurityException {
        if (bytes == null || bytes.length < minInclusive || bytes.length > maxInclusive) {
            invalid();
        }
    }

    /**
     * Every check in this class fails with this same message.
     */
    private static void invalid() throws GeneralSecurityException {
        throw new GeneralSecurityException("Invalid pairing cryptography input");
    }
}
