/*
 * Tests JwtTokenUtils with the configured test keys. A signed token has three dot-separated parts
 * and verifies back to its claims. An expired token gives EXPIRE_TOKEN, and a wrong audience or a
 * swapped payload gives INVALID_TOKEN. parseJwt still reads the claims of the expired and tampered
 * tokens and returns null for input that is not a JWT. main prints a fresh RSA key pair as JWKs.
 */
package com.gp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.exception.BaseException;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;

/**
 * Uses the test key files jwks-pub.json / jwks-pri.json named by the test gp-config.json.
 */
class JwtTokenUtilsTest {

    /**
     * A negative value puts the expiry in the past; for example, -5 gives a token that expired
     * five minutes ago.
     */
    static JwtClaims claims(float expireMinutes) {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer("gp-issuer");
        claims.setAudience("gp-aud");
        claims.setSubject("tester");
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(expireMinutes);
        claims.setClaim(JwtTokenUtils.USER_GLOBAL_ID, "U1001");
        return claims;
    }

    @Test
    void signedTokenVerifiesAndGivesClaimsBack() throws Exception {
        String jwt = JwtTokenUtils.getJwt(claims(10));
        // A compact JWS has the form header.payload.signature.
        assertEquals(3, jwt.split("\\.").length);

        assertEquals("U1001", JwtTokenUtils.verifyJwt(jwt).getClaimValue(JwtTokenUtils.USER_GLOBAL_ID));
        // This overload also checks the issuer and the audience.
        JwtClaims back = JwtTokenUtils.verifyJwt(jwt, "gp-issuer", "gp-aud");
        assertEquals("tester", back.getSubject());

        BaseException wrongAud = assertThrows(BaseException.class,
                () -> JwtTokenUtils.verifyJwt(jwt, "gp-issuer", "other-aud"));
        assertEquals("INVALID_TOKEN", wrongAud.getMessage());
    }

    @Test
    void expiredAndTamperedTokensAreRefused() throws Exception {
        String expired = JwtTokenUtils.getJwt(claims(-5));
        BaseException ex = assertThrows(BaseException.class, () -> JwtTokenUtils.verifyJwt(expired));
        assertEquals("EXPIRE_TOKEN", ex.getMessage());
        // parseJwt reads the claims without any check
        assertEquals("U1001", JwtTokenUtils.parseJwt(expired).getClaimValue(JwtTokenUtils.USER_GLOBAL_ID));

        // The header and signature stay from a genuine token, while the payload is swapped for
        // forged claims, base64url-encoded without padding as compact JWS requires. The signature
        // therefore no longer matches.
        String[] parts = JwtTokenUtils.getJwt(claims(10)).split("\\.");
        JwtClaims forged = claims(10);
        forged.setClaim(JwtTokenUtils.USER_GLOBAL_ID, "U0001");
        String payload = java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(forged.toJson().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String tampered = parts[0] + "." + payload + "." + parts[2];
        ex = assertThrows(BaseException.class, () -> JwtTokenUtils.verifyJwt(tampered));
        assertEquals("INVALID_TOKEN", ex.getMessage());
        assertEquals("U0001", JwtTokenUtils.parseJwt(tampered).getClaimValue(JwtTokenUtils.USER_GLOBAL_ID));
        assertEquals(null, JwtTokenUtils.parseJwt("not-a-jwt"));
    }

    @Test
    void mainPrintsANewKeyPair() {
        // Output is captured in a buffer; the finally restores System.out even if main throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(buf));
        try {
            JwtTokenUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = buf.toString();
        assertTrue(text.contains("PublicKeyStr : {\"kty\":\"RSA\""), text);
        // (?s) lets .* cross line breaks. "d" is the private exponent member of an RSA JWK, so
        // finding it shows the private key was printed.
        assertTrue(text.matches("(?s).*PrivateKeyStr : \\{.*\"d\":.*"), text);
    }
}
