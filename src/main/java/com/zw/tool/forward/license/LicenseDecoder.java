/*
 * Turns Base64 license text into a License object, but only after checking a DSA signature over
 * it. Once Base64-decoded, the blob is a 4-byte big-endian length, then that many bytes of JSON
 * text, then the signature over that text in the remaining bytes. The public key is loaded once,
 * in the static initializer, from a fixed file. If that file is absent, the key stays null and
 * every decode throws. Base64, framing, signature and JSON failures all surface as unchecked
 * exceptions.
 */
package com.zw.tool.forward.license;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.springframework.stereotype.Component;

@Component
public class LicenseDecoder {

    /**
     * Holds Base64 text of an X.509-encoded DSA public key; only the static initializer reads it.
     */
    private static final String CERT_FILE_PATH = "/home/forward/license/public.key";

    /**
     * Null when the key file is missing, which checkAndGetLicenseText rejects before doing any
     * work.
     */
    private static PublicKey PUBLIC_KEY;

    /**
     * The argument is Base64 text as bytes; the verified payload is read with the platform default
     * charset and bound to License by Jackson, and framing or signature errors pass through
     * uncaught here.
     */
    public License doDecode(byte[] encodedLicenseTextAndHash) {
        try {
            byte[] zippedLicenseBytes = checkAndGetLicenseText(encodedLicenseTextAndHash);
            String licenseText = new String(zippedLicenseBytes);
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(licenseText, License.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("序列化JSON字符串异常", e);
        }
    }

    /**
     * Returns the signed text only when the signature verifies; every other outcome throws.
     */
    private byte[] checkAndGetLicenseText(byte[] licenseContent) {
        if (PUBLIC_KEY == null) {
            throw new RuntimeException("公钥为空");
        }
        try {
            byte[] decodedBytes = Base64.getDecoder().decode(licenseContent);
            ByteBuf buf = Unpooled.wrappedBuffer(decodedBytes);
            // 获得序列化信息
            int textLength = buf.readInt();
            // Rejects a negative or oversized length before allocating, e.g. a length of 50 with
            // 10 bytes left is refused; this and a too-short header from readInt are rewrapped
            // below.
            if (textLength < 0 || textLength > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("textLength: " + textLength);
            }
            byte[] licenseText = new byte[textLength];
            buf.readBytes(licenseText);
            // 获得签名信息
            byte[] hash = new byte[buf.readableBytes()];
            buf.readBytes(hash);
            // 验证签名
            try {
                Signature signature = Signature.getInstance("SHA1withDSA");
                signature.initVerify(PUBLIC_KEY);
                signature.update(licenseText);
                if (signature.verify(hash)) {
                    return licenseText;
                }
            } catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
                throw new RuntimeException("验证签名信息异常", e);
            }
            // Reached when verify returns false.
            throw new RuntimeException("签名信息有误");
        } catch (IndexOutOfBoundsException ex) {
            throw new RuntimeException("解码证书内容异常", ex);
        }
    }

    static {
        // Runs once at class load; a missing file leaves the key null, while an unreadable or
        // malformed key throws Error and fails class initialisation.
        try {
            Path path = Path.of(CERT_FILE_PATH);
            if (Files.notExists(path)) {
                PUBLIC_KEY = null;
            } else {
                byte[] pubKeyEncoded = Files.readAllBytes(path);
                // The file holds Base64 text, so it is decoded first and the result is parsed as
                // X.509 SubjectPublicKeyInfo bytes.
                byte[] pubKeyDecoded = Base64.getDecoder().decode(pubKeyEncoded);
                KeyFactory keyFactory = KeyFactory.getInstance("DSA");
                PUBLIC_KEY = keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyDecoded));
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException |IOException e) {
            throw new Error(e);
        }
    }
}
