/*
 * Stores the Google OAuth access and refresh tokens, and the Google account's e-mail and verified
 * flag, under fixed keys in the SharedPreferences it wraps. getInstance builds a new wrapper on
 * each call, so all state lives in the preferences, and two wrappers over the same preferences see
 * the same values. Each write commits on its own. Clearing the tokens leaves the account info in
 * place, and clearing the account info leaves the tokens.
 */
package net.jaldanix.store;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

/** Keeps the Google OAuth tokens and the Google account's e-mail in the SharedPreferences it is given. */
public class SharedPreferencesCredentialStore {
	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String GOOGLE_EMAIL = "google_email";
	private static final String GOOGLE_VERIFIED = "google_verified";

	private final SharedPreferences prefs;

	private SharedPreferencesCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public static SharedPreferencesCredentialStore getInstance(SharedPreferences prefs) {
		return new SharedPreferencesCredentialStore(prefs);
	}

	/**
	 * Missing tokens come back as empty strings, so an unset store yields a response with empty
	 * tokens.
	 */
	public AccessTokenResponse read() {
		AccessTokenResponse accessTokenResponse = new AccessTokenResponse();
		accessTokenResponse.accessToken = prefs.getString(ACCESS_TOKEN, "");
		accessTokenResponse.refreshToken = prefs.getString(REFRESH_TOKEN, "");
		return accessTokenResponse;
	}

	public void write(AccessTokenResponse accessTokenResponse) {
		prefs.edit()
			.putString(ACCESS_TOKEN, accessTokenResponse.accessToken)
			.putString(REFRESH_TOKEN, accessTokenResponse.refreshToken)
			.commit();
	}

	public void clearCredentials() {
		prefs.edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).commit();
	}

	public void clearAccountInfo() {
		prefs.edit().remove(GOOGLE_EMAIL).remove(GOOGLE_VERIFIED).commit();
	}

	public String getGoogleEmail() {
		return prefs.getString(GOOGLE_EMAIL, "");
	}

	public void setGoogleEmail(String email) {
		prefs.edit().putString(GOOGLE_EMAIL, email).commit();
	}

	public boolean getVerified() {
		return prefs.getBoolean(GOOGLE_VERIFIED, false);
	}

	public void setVerified(boolean verified) {
		prefs.edit().putBoolean(GOOGLE_VERIFIED, verified).commit();
	}
}
