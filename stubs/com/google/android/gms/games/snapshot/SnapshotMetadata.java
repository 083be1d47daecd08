// Stand-in for Google Play Games' snapshot metadata: a save's name and played time.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
	private final String uniqueName;
	private final long playedTime;

	public SnapshotMetadata(String uniqueName, long playedTime) {
		this.uniqueName = uniqueName;
		this.playedTime = playedTime;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public long getPlayedTime() {
		return playedTime;
	}

	public SnapshotMetadata freeze() {
		return new SnapshotMetadata(uniqueName, playedTime);
	}
}
