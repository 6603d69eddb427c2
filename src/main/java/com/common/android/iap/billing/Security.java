/*
 * Verifies a purchase signature in one static call. The base64 key is decoded into an RSA public
 * key, the signed string's bytes are fed to a SHA1withRSA verifier, and the base64 signature is
 * checked against them. Every failure path logs and returns false instead of throwing.
 */
package com.common.android.iap.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.common.android.utils.TLog;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play: the app's base64 public key (X.509, RSA) from the Play Console
 * must verify the SHA1withRSA signature over the purchase's original JSON.
 */
public class Security
{
    private static final String TAG = "SSCIAPHelper-Security";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        // Any null or empty argument rejects the purchase before any decoding, so an empty key
        // never verifies anything.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            TLog.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
            {
                return true;
            }
            TLog.w(TAG, "Signature verification failed.");
        } catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // Malformed base64 (IllegalArgumentException from Base64.decode) or an unparsable key
            // ends here and is treated the same as a wrong signature.
            TLog.w(TAG, "Signature verification failed: " + e);
        }
        return false;
    }
}
