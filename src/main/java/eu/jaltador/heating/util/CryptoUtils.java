/*
 * One stateless static method turns an HWID and a password into ciphertext. The key and IV depend
 * only on the HWID, so the same HWID and password always give the same bytes. The caller must use
 * the same HWID string the controller uses.
 */
package eu.jaltador.heating.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the home WiFi password for the controller's pairing message (the optional second field
 * that SocketClient sends). Scheme: SHA-256 of the HWID (UTF-8); its first 16 bytes are the AES-128
 * key, its last 16 bytes the IV; AES/CBC/PKCS5Padding over the password's UTF-8 bytes. The result is
 * the password length rounded up to the next block of 16, so a WPA passphrase (8 to 63 ASCII
 * characters) gives at most 64 bytes; it is never null.
 */
public class CryptoUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] encrypt(String hwid, String password) {
        try {
            // hwid must not be null, or getBytes throws. The SHA-256 digest is always 32 bytes,
            // exactly what the two 16-byte slices below need.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(hwid.getBytes(UTF8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The ranges 0 to 15 and 16 to 31 are disjoint halves of the digest, so the key and
            // the IV share no bytes.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
            // A null password is encrypted as empty input, which the padding turns into one full
            // 16-byte block. An 8-character ASCII password also gives 16 bytes, and a 16-character
            // one gives 32.
            return cipher.doFinal(password == null ? new byte[0] : password.getBytes(UTF8));
        } catch (GeneralSecurityException e) {
            // SHA-256 and AES/CBC/PKCS5Padding are present on every Android and Java platform.
            throw new IllegalStateException("encryption unavailable", e);
        }
    }
}
