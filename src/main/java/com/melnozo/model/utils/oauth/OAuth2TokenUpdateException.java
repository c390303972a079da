/*
 * Checked exception that reports a failed token refresh, carrying either a text message or the
 * underlying cause.
 */
package com.melnozo.model.utils.oauth;

public class OAuth2TokenUpdateException extends Exception {
	public OAuth2TokenUpdateException(String string) {
        super(string);
    }

    public OAuth2TokenUpdateException(Throwable throwable) {
        super(throwable);
    }
}
