/*
 * Gives lowercase hexadecimal MD5 digests of strings, plus a salted form that hashes the salt
 * joined to the digest of the text.
 */
package com.dordabex.simpleovpncon.utils;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {

    public static String DEFAULT_SALT = "SALT_PLACEHOLDER";

    @NonNull
    public static String md5(String s) {
        try {

            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on that default.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Each byte becomes two hex digits: masking with 0xFF turns -1 into 255 (ff), and a
            // single digit such as a is padded to 0a, giving 32 characters in all.
            for (byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @NonNull
    public static String salt_md5(String text, String salt){
        if(salt.equals("")) salt = DEFAULT_SALT;
        String secret = md5(text);
        return md5(salt+secret);
    }

}
