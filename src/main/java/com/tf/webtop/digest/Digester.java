/*
 * Hashes byte arrays, or strings as hex through LicenseEncoder.toHex, with one reused
 * MessageDigest that is MD5 by default or of a named algorithm.
 */
package com.tf.webtop.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digester {
    private MessageDigest digest;

    public Digester(String algorithm) throws NoSuchAlgorithmException {
        this.digest = MessageDigest.getInstance(algorithm);
    }

    public Digester() throws NoSuchAlgorithmException {
        this.digest = MessageDigest.getInstance("MD5");
    }

    public String digestHex(String data) {
        if (data == null)
            return null;

        // getBytes uses the platform default charset, so the same text can hash differently where
        // that charset differs.
        return LicenseEncoder.toHex(this.digest(data.getBytes()));
    }

    public byte[] digest(byte[] data) {
        if (data == null)
            return null;

        // reset drops leftover state so each call hashes only its own input; because the instance
        // is shared, calls on one Digester must not overlap across threads.
        this.digest.reset();
        this.digest.update(data);
        return this.digest.digest();
    }
}
