/*
 * Gives the hex SHA-256 name under which assets are stored, by delegating to
 * ApiFetcher.computeHash.
 */
package com.dordano;

import java.security.NoSuchAlgorithmException;

/**
 * Names asset files: the lowercase hex SHA-256 of a URL, as ApiFetcher.computeHash gives it.
 */
class Sha256 {

    static String hash256(String input) throws NoSuchAlgorithmException {
        String hash = ApiFetcher.computeHash(input);
        // A null hash becomes a checked NoSuchAlgorithmException, so callers never get null back.
        if (hash == null) {
            throw new NoSuchAlgorithmException("SHA-256");
        }
        return hash;
    }
}
