// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the server stand-in (a working replacement of the chat and call server for tests and the
 * example): HS256 access tokens (JWT), minted for tests and checked in AUTHEN.
 */
public class Jwt {

    /** Why a token was refused; code is the AUTHEN reply's r. */
    public static class Invalid extends Exception {
        public final int code;

        Invalid(int code) {
            super("r " + code);
            this.code = code;
        }
    }

    /** A token for userId, valid until expEpochSeconds. */
    public static String token(String key, String userId, String displayName, boolean chatAgent, long expEpochSeconds) {
        try {
            JSONObject payload = new JSONObject().put("userId", userId).put("displayName", displayName)
                    .put("chatAgent", chatAgent).put("exp", expEpochSeconds);
            return sign(key, new JSONObject().put("alg", "HS256").put("typ", "JWT"), payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** header.payload.signature, the signature being HMAC-SHA256 whatever header says. */
    public static String sign(String key, JSONObject header, JSONObject payload) {
        String signed = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + encode(hmac(key, signed));
    }

    /** The token's claims, or Invalid with the code AUTHEN answers. */
    public static JSONObject verify(String key, String token) throws Invalid {
        if (token == null || token.isEmpty()) {
            throw new Invalid(1);
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new Invalid(3);
        }
        JSONObject header;
        JSONObject payload;
        try {
            header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new Invalid(2);
        }
        if (!"HS256".equals(header.optString("alg"))) {
            throw new Invalid(4);
        }
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            throw new Invalid(10);
        }
        if (!MessageDigest.isEqual(signature, hmac(key, parts[0] + "." + parts[1]))) {
            throw new Invalid(10);
        }
        if (payload.optString("userId").isEmpty() || !payload.has("exp")) {
            throw new Invalid(7);
        }
        if (payload.optLong("exp") < System.currentTimeMillis() / 1000) {
            throw new Invalid(6);
        }
        return payload;
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
