package com.gp.util;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.gp.common.GeneralConfig;
import com.gp.exception.BaseException;

import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.UUID;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * header : { "alg" : ..., "typ" : ... } payload : { "jti" : ..., "iss" : ...,
 * "iat" : ..., "exp" : ..., "ugi" : ..., "ngi" : ..., "dvi" : ..., }
 * signature : ...;
 */
public class JwtTokenUtils {

	static Logger LOGGER = LoggerFactory.getLogger(JwtTokenUtils.class);

	public static final String USER_GLOBAL_ID = "ugi";

	public static final String NODE_GLOBAL_ID = "ngi";

	public static final String DEVICE_ID = "dvi";

	public static final String VERSION = "ver";

	public static final String SCOPE = "scp";

	public static final String ISSUER = "iss";

	public static final String AUDIENCE = "aud";

	private static PublicKey publicKey;

	private static PrivateKey privateKey;

	private static String keyId;

	private static int clockSkewSeconds = 0;

	static {
		clockSkewSeconds = (int) GeneralConfig.getConfigByKeys("jwt", "clock.skew");

		try {
			String file = GeneralConfig.getStringByKeys("jwt", "jwks.pub");
			URL url = GeneralConfig.getResource(file);
			if (null != url) {
				ByteSource bytesrc = Resources.asByteSource(url);
				String pubJson = bytesrc.asCharSource(Charsets.UTF_8).read();

				publicKey = new RsaJsonWebKey(JsonUtils.toMap(pubJson, Object.class)).getPublicKey();
			}
		} catch (IOException | JoseException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Fail to load configuration properties file", e);
			} else {
				LOGGER.warn("Fail to load configuration properties file");
			}
		}

		try {
			String file = GeneralConfig.getStringByKeys("jwt", "jwks.pri");
			URL url = GeneralConfig.getResource(file);
			if (null != url) {
				ByteSource bytesrc = Resources.asByteSource(url);
				String priJson = bytesrc.asCharSource(Charsets.UTF_8).read();

				RsaJsonWebKey jwk = new RsaJsonWebKey(JsonUtils.toMap(priJson, Object.class));
				keyId = jwk.getKeyId();
				privateKey = jwk.getPrivateKey();
			}
		} catch (IOException | JoseException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Fail to load configuration properties file", e);
			} else {
				LOGGER.warn("Fail to load configuration properties file");
			}
		}
	}

	public static String getJwt(JwtClaims claims) throws JoseException {

		// A JWT is a JWS and/or a JWE with JSON claims as the payload.
		// Here it is a JWS so we create a JsonWebSignature object.
		JsonWebSignature jws = new JsonWebSignature();

		// The payload of the JWS is JSON content of the JWT Claims
		jws.setPayload(claims.toJson());

		// The JWT is signed using the private key
		jws.setKey(privateKey);

		// Set the Key ID (kid) header
		jws.setKeyIdHeaderValue(keyId);

		// Set the signature algorithm on the JWT/JWS that will integrity
		// protect the claims
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);

		// Sign the JWS and produce the compact serialization, which will be the
		// inner JWT/JWS representation, which is a string consisting of three
		// dot-separated
		// base64url-encoded parts in the form Header.Payload.Signature
		return jws.getCompactSerialization();
	}

	public static JwtClaims verifyJwt(String jwt) throws BaseException {
		return verifyJwt(jwt, null, null);
	}

	public static JwtClaims verifyJwt(String jwt, String issuer, String audience) throws BaseException {

		// Use JwtConsumerBuilder to construct an appropriate JwtConsumer, which
		// will
		// be used to validate and process the JWT.
		// The specific validation requirements for a JWT are context dependent
		// however,
		// it typically advisable to require a (reasonable) expiration time, a
		// trusted issuer, and
		// and audience that identifies your system as the intended recipient.
		// If the JWT is encrypted too, you need only provide a decryption key
		// or
		// decryption key resolver to the builder.
		JwtConsumerBuilder cbuilder = new JwtConsumerBuilder().setRequireExpirationTime() // the
																							// JWT
																							// must
																							// have
																							// an
																							// expiration
																							// time
                .setMaxFutureValidityInMinutes(5 * 60) // but the expiration time
														// can't be too crazy
				.setAllowedClockSkewInSeconds(clockSkewSeconds) // allow some
																// leeway in
																// validating
																// time based
																// claims to
																// account for
																// clock skew
				.setRequireSubject() // the JWT must have a subject claim
				.setVerificationKey(publicKey)// verify the signature with the
												// public key
		;

		if (!Strings.isNullOrEmpty(issuer)) {
			cbuilder.setExpectedIssuer(issuer);
		}

		if (!Strings.isNullOrEmpty(audience)) {
			cbuilder.setExpectedAudience(audience);
		} else {
			cbuilder.setSkipDefaultAudienceValidation();
		}

		JwtConsumer consumer = cbuilder.build(); // create the JwtConsumer
													// instance

		try {
			// Validate the JWT and process it to the Claims
			JwtContext jwtContext = consumer.process(jwt);
			return jwtContext.getJwtClaims();
		} catch (InvalidJwtException e) {
			LOGGER.error("verify fail",e);
			if(e.hasExpired()){
				throw new BaseException("EXPIRE_TOKEN");	
			}
			throw new BaseException("INVALID_TOKEN");
			
		}

	}

	public static JwtClaims parseJwt(String jwtToken) {
		// Build a JwtConsumer that skips all validators and the signature
		// check, so the claims are only parsed.
		JwtConsumer consumer = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature()
				.setSkipSignatureVerification().build();

		try {
			// Parse the JWT to the Claims without validation
			JwtContext jwtContext = consumer.process(jwtToken);
			return jwtContext.getJwtClaims();
		} catch (InvalidJwtException e) {
			LOGGER.error("fail to parse",e);
			return null;
		}
	}

	public static void createKeyPair() {
		// Generate an RSA key pair, which will be used for signing and
		// verification of the JWT, wrapped in a JSON Web Key (JWK)

		String keyId = UUID.randomUUID().toString().replaceAll("-", "");
		RsaJsonWebKey jwk = null;
		try {
			jwk = RsaJwkGenerator.generateJwk(2048);
		} catch (JoseException e) {
			e.printStackTrace();
		}
		// Give the JWK a Key ID (kid)
		jwk.setKeyId(keyId);

		jwk.setAlgorithm(AlgorithmIdentifiers.RSA_USING_SHA256);

		String publicKeyStr = jwk.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
		String privateKeyStr = jwk.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
		System.out.println("keyId=" + keyId);

		System.out.println();
		System.out.println("PublicKeyStr : " + publicKeyStr);
		System.out.println();

		System.out.println("PrivateKeyStr : " + privateKeyStr);
	}

	public static void main(String[] args) {
		createKeyPair();
	}

}
