/*
 * Tests the JWTHelper plugin's sign and generateUserToken methods through the bridge. claims()
 * splits a returned token into its three dot-separated parts, decodes the header and payload as
 * URL-safe Base64 JSON, checks that the header names HS512, and returns the payload. error()
 * checks a failed reply and returns its message. Lifetimes are read as exp minus iat, in seconds.
 */
package com.ralbevik.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.ralbevik.BridgeCalls;
import com.ralbevik.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JWTHelperPluginTest {

    /**
     * A 64-character key; the tests also use a 40-character prefix of it, which signing rejects.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private MainActivity activity;

    @Before
    public void start() {
        activity = BridgeCalls.start(MainActivity.class);
    }

    private JSObject call(String method, JSObject options) throws Exception {
        return BridgeCalls.call(activity, "JWTHelper", method, options);
    }

    private static JSObject claims(JSObject reply) throws Exception {
        String token = reply.getJSObject("data").getString("token");
        String[] parts = token.split("\\.");
        assertEquals(3, parts.length);
        // Each call to claims checks the header, so each token test also asserts the HS512
        // algorithm.
        JSObject header = new JSObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("HS512", header.getString("alg"));
        return new JSObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    private static String error(JSObject reply) throws Exception {
        assertFalse(reply.getBool("success"));
        return reply.getJSObject("error").getString("message");
    }

    @Test
    public void signGivesHs512TokenExpiringAfterTheGivenTime() throws Exception {
        JSObject claims = claims(call("sign", new JSObject().put("key", KEY).put("expirationTimeMillis", 120000)));
        // 120000 ms gives 120 seconds between iat and exp; the range 119 to 121 leaves one second
        // either way.
        long lifetime = claims.getLong("exp") - claims.getLong("iat");
        assertTrue("lifetime " + lifetime, lifetime >= 119 && lifetime <= 121);
    }

    @Test
    public void signRejectsBadKeysAndExpiries() throws Exception {
        // With an empty key the key message comes back even though no expiry is given. Zero and
        // negative expiries share one message.
        assertEquals("Key cannot be null or empty", error(call("sign", new JSObject().put("key", ""))));
        assertEquals("Invalid expiration time. Must be a positive value.",
                error(call("sign", new JSObject().put("key", KEY).put("expirationTimeMillis", 0))));
        assertEquals("Invalid expiration time. Must be a positive value.",
                error(call("sign", new JSObject().put("key", KEY).put("expirationTimeMillis", -5))));
        // Keys that pass the empty check but fail while the token is built, here "short" and the
        // 40-character prefix, come back with the generation-error prefix.
        assertTrue(error(call("sign", new JSObject().put("key", "short").put("expirationTimeMillis", 1000)))
                .startsWith("Error generating JWT token: "));
        assertTrue(error(call("sign", new JSObject().put("key", KEY.substring(0, 40)).put("expirationTimeMillis", 1000)))
                .startsWith("Error generating JWT token: "));
    }

    @Test
    public void generateUserTokenCarriesTheUserId() throws Exception {
        JSObject claims = claims(call("generateUserToken",
                new JSObject().put("key", KEY).put("userId", 42).put("expirationTimeMillis", 5000)));
        // The userId option appears in the payload as the user_id claim.
        assertEquals(42, claims.getInt("user_id"));
        long lifetime = claims.getLong("exp") - claims.getLong("iat");
        assertTrue("lifetime " + lifetime, lifetime >= 4 && lifetime <= 6);
    }

    @Test
    public void generateUserTokenDefaultsUserIdAndExpiry() throws Exception {
        // With only a key, user_id comes back as 0 and the lifetime as about 60 seconds, so these
        // are the defaults.
        JSObject claims = claims(call("generateUserToken", new JSObject().put("key", KEY)));
        assertEquals(0, claims.getInt("user_id"));
        long lifetime = claims.getLong("exp") - claims.getLong("iat");
        assertTrue("lifetime " + lifetime, lifetime >= 59 && lifetime <= 61);
    }
}
