package com.ralnevan.android.shellappsdk.util;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON Web Token that can be signed and verified with HS256.
 */
public class JWT {

    /**
     * An exception that is thrown specifically to indicate a formatting
     * problem with a JSON Web Token.
     *
     */
    public static class FormatException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new exception.
         *
         * @param message A message that describes the problem with the JSON Web Token.
         */
        public FormatException(String message) {
            super(message);
        }

        /**
         * Constructs a new exception.
         *
         * @param message A message that describes the problem with the JSON Web Token.
         */
        public FormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Header and claims are held as JSON. signature and signingInput are set only by sign or
     * parse, and stay null on a JWT built with the public constructor until it is signed.
     */
    private JSONObject header;
    private JSONObject claimsSet;
    private byte[] signature;
    private byte[] signingInput;


    /**
     * Constructs a new JWT by initializing the header and claim set. For
     * signed or verified JWTs, use {@link #parse(String)} to create a new
     * JWT instance.
     *
     * @param header    The JWT's header. This value must not be
     *                  {@code null}.
     * @param claimsSet The JWT's claim set. This value must not be
     *                  {@code null}.
     */
    public JWT(JSONObject header, JSONObject claimsSet) {

        if (header == null) {
            throw new NullPointerException("header must be specified");
        }
        if (claimsSet == null) {
            throw new NullPointerException("claimsSet must be specified");
        }
        this.header = header;
        this.claimsSet = claimsSet;
        return;
    }

    /**
     * Constructs a new JWT instance with the specified values. This constructor is not
     * available to clients and is used internally by the {@link #parse(String)} method.
     *
     * @param header       The JWT's header.
     * @param claimsSet    The JWT's claim set.
     * @param signature    The JWT's signature.
     * @param signingInput The JWT's signing input.
     */
    private JWT(JSONObject header, JSONObject claimsSet, byte[] signature, byte[] signingInput) {

        this(header, claimsSet);
        // Asserts run only when assertions are enabled, so this is not checked at runtime. parse
        // always passes a non-null value.
        assert signingInput != null;
        setSignature(signature);
        setSigningInput(signingInput);
        return;
    }

    /**
     * Returns the JWT's header.
     *
     * @return The JWT header.
     */
    public JSONObject getHeader() {

        return header;
    }

    /**
     * Returns the JWT's claims set.
     *
     * @return The JWT claims set.
     */
    public JSONObject getClaimsSet() {

        return claimsSet;
    }

    /**
     * Returns the JWT's signature.
     *
     * @return The JWT signature.
     */
    public byte[] getSignature() {

        return signature;
    }

    /**
     * Returns the JWT's signing input.
     *
     * @return The JWT signing input.
     */
    public byte[] getSigningInput() {

        return signingInput;
    }

    /**
     * Sets the JWT's signature.
     *
     * @param signature The JWT signature.
     */
    private void setSignature(byte[] signature) {

        this.signature = signature;
        return;
    }

    /**
     * Sets the JWT's signing input.
     *
     * @param signingInput The JWT signing input.
     */
    private void setSigningInput(byte[] signingInput) {

        this.signingInput = signingInput;
        return;
    }

    /**
     * Signs the JWT with the specified secret value.
     *
     * @param secret The secret value.
     * @return The serialized JWT.
     * @throws FormatException If the JWT header does not specify an algorithm,
     *                         or the algorithm specified is not recognized.
     */
    public String sign(byte[] secret) throws FormatException {

        if (secret == null) {
            throw new NullPointerException("secrect must be specified");
        }
        // Only HS256 is accepted. A missing or different alg fails here, before signature and
        // signingInput are touched.
        String alg = getHeader().optString("alg", null);
        if (alg == null) {
            throw new JWT.FormatException("Algorithm field is missing");
        }
        if (!"HS256".equals(alg)) {
            throw new JWT.FormatException("Unknown algorithm");
        }
        // The JSON is serialized with org.json's toString, so key order and escaping come from
        // that library. A receiver must check the signature against these exact encoded bytes, not
        // against re-serialized JSON.
        String encodedHeader = getHeader().toString();
        String encodedClaimsSet = getClaimsSet().toString();

        // Signing input is base64(header) + "." + base64(claims), converted to UTF-8 bytes for the
        // HMAC.
        String signingInput = CryptoUtils.base64Encode(encodedHeader.getBytes(RalnevanUtils.utf8)) + "." + CryptoUtils.base64Encode(encodedClaimsSet.getBytes(RalnevanUtils.utf8));
        byte[] input = signingInput.getBytes(RalnevanUtils.utf8);

        // Replaces any signature and signing input left from parse, so a later verify checks the
        // token produced here.
        setSigningInput(input);
        byte[] signature = CryptoUtils.hmacSha256(secret, input);
        setSignature(signature);

        // Three dot-separated parts, which parse splits apart again.
        return signingInput + "." + CryptoUtils.base64Encode(signature);
    }

    /**
     * Verifies the signature of the JWT with the specified secret value.
     * Returns {@code false} if the signature does not verify, or if the
     * algorithm specified in the JWT's header is not recognized.
     *
     * @param secret The secret value.
     * @return {@code true} if the signature verifies successfully,
     * otherwise {@code false}.
     */
    public boolean verify(byte[] secret) {

        // The HMAC is recomputed over the bytes captured by parse or sign, not over the current
        // JSON objects. Edits to the header or claims after parsing therefore do not change the
        // result.
        String alg = getHeader().optString("alg", null);
        if ("HS256".equals(alg)) {
            byte[] signature = CryptoUtils.hmacSha256(secret, getSigningInput());
            // isEqual does not stop at the first differing byte, and it returns false when the
            // stored signature is null.
            return MessageDigest.isEqual(signature, getSignature());
        }
        return false;
    }

    /**
     * Parses the specified serialized JWT.
     *
     * @param jwt The JWT to parse.
     * @return The JWT instance.
     * @throws FormatException If the JWT does not conform to the specified format.
     */
    public static JWT parse(String jwt) throws FormatException {

        // A serialized JWT is broken into three parts, labeled header, claims set,
        // and signature
        String[] tokens = jwt.split("\\.");
        // String.split drops trailing empty strings. A token ending in "." (empty signature)
        // therefore yields two segments and is rejected here, while "a..c" passes with an empty
        // middle segment.
        if (tokens.length != 3) {
            throw new JWT.FormatException("Bad number of segments");
        }

        String encodedHeader = tokens[0];
        String encodedClaimsSet = tokens[1];
        String encodedSignature = tokens[2];

        // All JWT parts are separated by "."
        String signingInput = encodedHeader + "." + encodedClaimsSet;
        byte[] signingInputBytes = signingInput.getBytes(RalnevanUtils.utf8);

        byte[] headerBytes, claimsSetBytes;
        try {
            headerBytes = CryptoUtils.base64Decode(encodedHeader);
            claimsSetBytes = CryptoUtils.base64Decode(encodedClaimsSet);
        } catch (IllegalArgumentException e) {
            throw new JWT.FormatException("Bad Base64 string", e);
        }

        JSONObject header, claimsSet;
        try {
            header = new JSONObject(new String(headerBytes, RalnevanUtils.utf8));
            claimsSet = new JSONObject(new String(claimsSetBytes, RalnevanUtils.utf8));
        } catch (JSONException e) {
            throw new JWT.FormatException("Failed to parse JSON", e);
        }

        // Any alg value is accepted when parsing. Only sign and verify restrict it to HS256.
        String alg = header.optString("alg", null);
        if (alg == null) {
            throw new JWT.FormatException("Algorithm field is missing");
        }

        // Stays null for an empty signature segment, so such a token never verifies.
        byte[] signature = null;
        // Check for an empty signature segment
        if (encodedSignature.length() > 0) {
            try {
                signature = CryptoUtils.base64Decode(encodedSignature);
            } catch (IllegalArgumentException e) {
                throw new JWT.FormatException("Bad Base64 string", e);
            }
        }
        return new JWT(header, claimsSet, signature, signingInputBytes);
    }
}
