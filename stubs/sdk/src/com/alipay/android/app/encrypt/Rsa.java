/*
 * Stand-in for the Alipay SDK's Rsa helper, with only what AlipayPayActivity calls: doCheck really verifies an RSA
 * (SHA1withRSA) signature of the content against the given public key, with the platform's own crypto.
 */
package com.alipay.android.app.encrypt;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Rsa {

    /**
     * @param publicKeyBase64 the X.509 public key, Base64
     * @param sign the signature, Base64
     * @return whether sign is the key owner's signature of content; false for anything malformed
     */
    public static boolean doCheck(String content, String sign, String publicKeyBase64) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(content.getBytes("UTF-8"));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
