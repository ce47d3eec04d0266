package com.Library.AndroidFramework.purchase;

/**
 * Stand-in for the store's billing security: it only holds the public key that the app hands in.
 * The stand-in store signs nothing, so nothing is verified with it.
 */
public final class Security {
	public static String base64EncodedPublicKey;
}
