/*
 * Decrypts a stream whose header carries an RSA-encrypted AES key. decrypt builds the RSA cipher
 * from the caller's key. decryptStream then reads the header, recovers the AES key and IV, and
 * pipes the ciphertext into the output through a length limit, AES/CFB and an optional gunzip. The
 * input chain runs from source to CrcInputStream, LimitedInputStream, CipherInputStream and, when
 * the header says so, GZIPInputStream. The fields hold each layer from the last call.
 */
package com.daldato.library.crypto.stream;

import com.daldato.library.crypto.CryptoConfig;
import com.daldato.library.crypto.util.Logger;
import com.daldato.library.crypto.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Decryptor{
    InputStream source = null;
    CrcInputStream crcIn = null;
    LimitedInputStream limitIn = null;
    CipherInputStream cipherIn = null;
    GZIPInputStream gzipIn = null;
    InputStream baseIn = null;
    InputStream current = null;

    public boolean decrypt(InputStream in, long len , OutputStream out, Key key) throws Exception {


		Cipher deCipher = null;
        // Any failure to create or initialize the RSA cipher, including a null key or one of the
        // wrong type, becomes a false return instead of an exception.
        try {
			deCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			deCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception e) {
            deCipher = null;
        }

        if (deCipher == null) {
            return false;
        }
        // CFB with no padding produces exactly as many plaintext bytes as it is given ciphertext
        // bytes.
        Cipher aesCipher = Cipher.getInstance("AES/CFB/NoPadding");
        return decryptStream(in, len, out, deCipher, aesCipher, new byte[64*1024]);

    }

    public boolean decryptStream(InputStream in, long len , OutputStream out, Cipher deCipher, Cipher aesCipher, byte[] buf) throws Exception {
        if (deCipher == null) {
            return false;
        }

        source = in;
        crcIn = new CrcInputStream(source);
        baseIn = crcIn;

        // 严格按顺序处理
        FileFormat.Header2 h2 = FileFormat.readHeader(baseIn);

        byte[] derivedIv;
        // Read right after the header and before the body; its value sizes the ciphertext below.
        int keyLengthBytes = StreamUtils.readHeaderLength(baseIn);
        // RSA解密并还原密钥
        byte[] deKey = deCipher.doFinal(h2.encryptedKey);

        // 密钥已还原，后续继续AES解密
        SecretKey key = new SecretKeySpec(deKey, "AES");
        derivedIv = FileFormat.deriveIv(deKey);

        IvParameterSpec ivParam = new IvParameterSpec(derivedIv);
        aesCipher.init(Cipher.DECRYPT_MODE, key, ivParam);

        // 限制密文长度：去掉头部长度和末尾16字节
        long aesSize = len - (keyLengthBytes + 16);
        // The cipher may read at most len minus keyLengthBytes minus 16 bytes; for example, with
        // len 1000 and keyLengthBytes 300 it sees at most 684 bytes, and the final 16 are left
        // unread by it.
        limitIn = new LimitedInputStream(crcIn, aesSize);
        cipherIn = new CipherInputStream(limitIn, aesCipher);
        if(h2.gzipped) {
            gzipIn = new GZIPInputStream(cipherIn, 8*1024);
            current = gzipIn;
        } else {
            current = cipherIn;
        }

        try {
            int readCount = 0;
            // Copies until read returns -1; with the 64 KiB buffer from decrypt, read does not
            // return 0 before end of stream.
            do {
                readCount = current.read(buf);
                if(readCount > 0) {
                    out.write(buf, 0, readCount);
                }
            }while(readCount > 0);
        } finally {
            // Both streams are closed even if decryption throws; closing current stops at
            // CrcInputStream, whose close is empty, so crcIn can still be read by verifyFooter.
            out.close();
            current.close();
        }
        FileFormat.verifyFooter(crcIn, crcIn.getCrc(), crcIn.getCount());
        if (CryptoConfig.logEnabled) {
            Logger.log("Decode sucess. data integraty is verified.");
        }
        return true;
    }
}
