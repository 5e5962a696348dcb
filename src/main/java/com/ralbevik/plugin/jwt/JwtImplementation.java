/*
 * Holds no state or methods; JWTHelperPlugin only creates an instance of it.
 */
package com.ralbevik.plugin.jwt;

public class JwtImplementation {
}
