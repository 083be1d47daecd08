// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): one player is always signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
	private static final GoogleSignInAccount PLAYER = new GoogleSignInAccount();

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		// Never null here, unlike Google Sign-In, which gives null when no one is signed in.
		return PLAYER;
	}
}
