// Stand-in for Google Play Games' entry point: every call hands out the same saved games client.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
	private static final SnapshotsClient SNAPSHOTS = new SnapshotsClient();

	/**
	 * The context and account are ignored here; Play Games ties the client to the given account.
	 */
	public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
		return SNAPSHOTS;
	}
}
