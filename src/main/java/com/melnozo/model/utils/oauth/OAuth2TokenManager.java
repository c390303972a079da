package com.melnozo.model.utils.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class OAuth2TokenManager {
	public static final String TAG = "MLOG: "+OAuth2TokenManager.class.getSimpleName();
	public static final String OAUTH2_TOKEN = "oauth2_token";
	public static final String OAUTH2_USER = "oauth2_user";
	public static final String GOOGLE_TYPE = "com.google";
	private final AccountManager accountManager;
	public static final String AUTH_TOKEN_TYPE = "oauth2:https://mail.google.com/" ;

	public OAuth2TokenManager(AccountManager accountManager) {
		this.accountManager = accountManager;
	}

	/**
	 * 
	 * Method invalidates a given access token and asks {@link AccountManager}
	 * for a new one
	 * 
	 * @param email account name
	 * @param currentToken token to invalidate
	 * @return the newly obtained token
	 * @throws OAuth2TokenUpdateException if no new token could be obtained
	 */
	public String refreshOAuth2Token(String email, String currentToken)
			throws OAuth2TokenUpdateException {
		if (accountManager == null) {
			throw new OAuth2TokenUpdateException("Account manager is null");
		}

		if (TextUtils.isEmpty(currentToken)) {
			throw new OAuth2TokenUpdateException("No current token set");
		}
		// The account manager caches tokens, so the old one must be invalidated first or
		// getAuthToken would return it again. A failed invalidation is not checked here.
		invalidateToken(currentToken);

		Account account = new Account(email, GOOGLE_TYPE);
		try {
			// getResult blocks, so this must not run on the main thread. With notifyAuthFailure
			// true, needed user consent posts a notification and yields no token.
			Bundle bundle = accountManager.getAuthToken(account,
					AUTH_TOKEN_TYPE , true, null, null).getResult();
			if (bundle == null) {
				throw new OAuth2TokenUpdateException(
						"No bundle received from accountmanager");
			}

			String newToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

			// Covers the consent case, where the bundle carries an intent instead of a token.
			if (TextUtils.isEmpty(newToken)) {
				throw new OAuth2TokenUpdateException("no new token obtained");
			}
			return newToken;
		} catch (OperationCanceledException e) {
			Log.w(TAG, e);
			throw new OAuth2TokenUpdateException(e);
		} catch (IOException e) {
			Log.w(TAG, e);
			throw new OAuth2TokenUpdateException(e);
		} catch (AuthenticatorException e) {
			Log.w(TAG, e);
			throw new OAuth2TokenUpdateException(e);
		}
	}

	/**
	 * Invalidates the given token in the {@link AccountManager}.
	 * 
	 * @param currentToken token to invalidate
	 * @return false if there is no account manager or the call is not permitted
	 */
	public boolean invalidateToken(String currentToken) {
		if (accountManager != null) {
			try{
				accountManager.invalidateAuthToken(GOOGLE_TYPE, currentToken);
				return true;
			}catch(SecurityException e)
			{
				Log.w(TAG, e);
			}
		}
		return false;
	}

}
