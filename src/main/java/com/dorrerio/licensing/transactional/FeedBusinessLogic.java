package com.dorrerio.licensing.transactional;

import org.springframework.stereotype.Service;

/**
 * Implemented by FeedBusinessLogicImpl, which reads the key from the keys directory.
 */
@Service
public interface FeedBusinessLogic 
{	
	/**
	 * Decrypts the given token with the private key.
	 * @param token
	 * @return the decrypted token, or null if decryption fails
	 */
	public String decrptyToken(String token);
	
	
}
