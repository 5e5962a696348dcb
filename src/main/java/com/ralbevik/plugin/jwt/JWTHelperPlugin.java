/*
 * Signs short-lived HS512 JSON Web Tokens for the web layer from a key string it is given. sign
 * checks the key and lifetime, then makes a token holding only issued-at and expiry times.
 * generateUserToken adds a user_id claim but does no checks of its own. Both resolve with a token
 * field or reject with the error message from the signing library.
 */
package com.ralbevik.plugin.jwt;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.util.Date;

import javax.crypto.SecretKey;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "JWTHelper")
public class JWTHelperPlugin extends Plugin {

    private JwtImplementation implementation = new JwtImplementation();

    private String generateJwtToken(String key, long expirationTimeMillis) {

        // The key bytes come from the platform default charset, and HS512 signing needs at least
        // 512 bits. A 64-character ASCII key is exactly enough; anything shorter throws and ends
        // in a rejection.
        byte[] keyBytes = key.getBytes();

        SecretKey secretKey = Keys.hmacShaKeyFor(keyBytes);

        return Jwts.builder()
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + expirationTimeMillis))
                .signWith(secretKey, SignatureAlgorithm.HS512)
                .compact();
    }

    private String generateJwtTokenForUser(String key, int userId, long expirationTimeMillis) {

        byte[] keyBytes = key.getBytes();

        SecretKey secretKey = Keys.hmacShaKeyFor(keyBytes);

        return Jwts.builder()
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + expirationTimeMillis))
                .claim("user_id", userId)
                .signWith(secretKey, SignatureAlgorithm.HS512)
                .compact();
    }

    @PluginMethod
    public void generateUserToken(PluginCall call) {
        String key = call.getString("key");
        // A missing lifetime defaults to 60000 ms. Unlike sign, neither the lifetime nor the key
        // is checked here, so a null key fails inside the try and is rejected there.
        Long expirationTimeMillis = call.getData().optLong("expirationTimeMillis", 60000L);
        // A missing userId becomes 0 and is still written as the user_id claim.
        Integer userId = call.getInt("userId", 0);

        try {
            String token = generateJwtTokenForUser(key, userId, expirationTimeMillis);
            JSObject ret = new JSObject();
            ret.put("token", token);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error generating JWT token: " + e.getMessage());
        }
    }

    @PluginMethod
    public void sign(PluginCall call) {

        String erroMessage;

        String key = call.getString("key");
        Long expirationTimeMillis = call.getData().optLong("expirationTimeMillis", 60000L);

        if (key == null || key.isEmpty()) {
            erroMessage = "Key cannot be null or empty";
        }
        else if (expirationTimeMillis == null || expirationTimeMillis <= 0) {
            erroMessage = "Invalid expiration time. Must be a positive value.";
        } else {
            try {
                String token = generateJwtToken(key, expirationTimeMillis);
                JSObject ret = new JSObject();
                ret.put("token", token);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Error generating JWT token: " + e.getMessage());
            }
            return;
        }

        call.reject(erroMessage);
    }
}
