/*
 * XOR-encrypts strings and longs with a repeating key, Base64-encodes the result, and reverses
 * both steps to decrypt. Every public method passes its bytes to a private xor helper, using
 * either the class key or a key the caller supplies. XOR with the same key stream undoes itself,
 * so decrypting means Base64 decoding and then running the same helper. Null or empty input, and
 * any exception, yield an empty string rather than null.
 */
package com.alvonia.insight.rssapp.encryption;

import android.util.Base64;

public class CipherNow {

	/**
	 * Key bytes cycled by the one-argument xor; output from encrypt(String) or encrypt(long) only
	 * decrypts with decrypt(String) while this value is unchanged.
	 */
	private static final String cipherKey = "CIPHER_KEY_PLACEHOLDER";
	
	/**
	 * Encrypts a given string with a temporary key using XOR and after Base64 encoding
	 * @param text
	 * @return
	 */
	public static String encrypt(String text) {
		
		String encryptedString = "";
		
		// Null or empty text returns the empty string, which is also what a failure returns, so
		// callers cannot tell the two apart.
		if (text != null && text.length() > 0) {
			
			try {		
				// getBytes() and the new String(...) in decrypt both use the platform default
				// charset, so a round trip relies on that charset being the same at both ends.
				encryptedString = Base64.encodeToString(xor(text.getBytes()), Base64.DEFAULT);
			} catch (Exception e) {
			}
		}
		
		return encryptedString;
	}
	
	/**
	 * Encrypts a given long with a temporary key using XOR and after Base64 encoding
	 * @param number
	 * @return
	 */
	public static String encrypt(long number) {
		
		String encryptedString = "";
		
		try {		
			// The number is encrypted as its decimal text: 42 becomes the bytes '4','2' before
			// XOR, so decrypt returns "42" and the caller must parse it back.
			encryptedString = Base64.encodeToString(xor(String.valueOf(number).getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
		}
		return encryptedString;
	}
	
	
	/**
	 * Decrypts a given string with a temporary key using Base64 decoding and after XOR
	 * @param encryptedText
	 * @return
	 */
	public static String decrypt(String encryptedText) {
		
		String plainText = "";
		
		if (encryptedText != null && encryptedText.length() > 0) {
			
			try {
				// Base64 decoding comes first and XOR second, the reverse of encrypt's order; the
				// DEFAULT flag matches the one encrypt used.
				plainText = new String(xor(Base64.decode(encryptedText.getBytes(), Base64.DEFAULT)));
			} catch (Exception e) {
			}
		}
		return plainText;
	}
	
	/**
	 * XOR a message using the temporary key
	 * @param message
	 * @return
	 */
	private static byte[] xor(byte[] message) {
		// The output has exactly the message's length; the key only sets which byte each message
		// byte is XOR-ed with.
		byte[] outpuBytes = new byte[message.length];
		
	    byte[] key = cipherKey.getBytes();
	    int j = 0;
	    for(int i = 0; i < message.length; i++) {
	        outpuBytes[i] = (byte) ((int)message[i] ^ (int)key[j]);
	        // j wraps to 0 at the key's end, so a 5-byte message with a 3-byte key uses key
	        // indices 0,1,2,0,1.
	        if(++j >= key.length) j  = 0;
	    }
	        
	    return outpuBytes;
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	// Methods using a custom key
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Encrypts a given string with a custom key using XOR and after Base64 encoding
	 * @param key
	 * @param text
	 * @return
	 */
	public static String encrypt(String key, String text) {
		
		String encryptedString = "";
		
		// Both key and text must be non-empty; xor(String, byte[]) reads key[0] for the first byte
		// and needs at least one key byte.
		if (key != null && key.length() > 0 && text != null && text.length() > 0) {
			
			try {
				encryptedString = Base64.encodeToString(xor(key, text.getBytes()), Base64.DEFAULT);
			} catch (Exception e) {
			}
		}
		
		return encryptedString;
	}
	
	/**
	 * Decrypts a given string with a custom key using Base64 decoding and after XOR
	 * @param key
	 * @param encryptedText
	 * @return
	 */
	public static String decrypt(String key, String encryptedText) {
		
		String plainText = "";
		
		if (key != null && key.length() > 0 && encryptedText != null && encryptedText.length() > 0) {
			
			try {
				// Returns the original text only when the key string is the one passed to
				// encrypt(String, String).
				plainText = new String(xor(key, Base64.decode(encryptedText.getBytes(), Base64.DEFAULT)));
			} catch (Exception e) {
			}
		}
		return plainText;
	}
	
	/**
	 * XOR a message using the custom key
	 * @param keyString
	 * @param message
	 * @return
	 */
	private static byte[] xor(String keyString, byte[] message) {
		byte[] outpuBytes = new byte[message.length];
		
	    byte[] key = keyString.getBytes();
	    int j = 0;
	    for(int i = 0; i < message.length; i++) {
	        outpuBytes[i] = (byte) ((int)message[i] ^ (int)key[j]);
	        if(++j >= key.length) j  = 0;
	    }
	        
	    return outpuBytes;
	}
	
	
}
