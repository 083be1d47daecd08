// Stand-in for Google Play Games' saved games client (a game's server, not rebuilt here): one
// in-memory store of saves. A snapshot committed after its save changed since it was opened is
// kept as a conflict, which the next open hands out beside the save until it is resolved; resolving
// a conflict that is no longer there fails.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps all saves in memory and answers each call with a task that is already complete, where
 * Google Play Games works with its server asynchronously.
 */
public class SnapshotsClient {
	public static final int RESOLUTION_POLICY_MANUAL = -1;

	private static class Save {
		byte[] data = new byte[0];
		long playedTime;
		int revision;
		Snapshot conflicting;
	}

	private final Map<String, Save> saves = new LinkedHashMap<>();
	/** Each open snapshot, with the revision of its save that it was opened on. */
	private final Map<Snapshot, Integer> openSnapshots = new IdentityHashMap<>();

	SnapshotsClient() {
	}

	/**
	 * forceReload is ignored and the list always comes from the in-memory saves, whereas Google
	 * Play Games reloads from its server when it is true.
	 */
	public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
		List<SnapshotMetadata> metas = new ArrayList<>();
		for (Map.Entry<String, Save> save : saves.entrySet()) {
			metas.add(new SnapshotMetadata(save.getKey(), save.getValue().playedTime));
		}
		return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(metas)));
	}

	/**
	 * The conflict policy is ignored, so any conflict is handed back as under
	 * RESOLUTION_POLICY_MANUAL, unlike Google Play Games, which resolves conflicts itself under
	 * its other policies.
	 */
	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
		Save save = saves.get(name);
		if (save == null) {
			if (!createIfNotFound) {
				return Tasks.forException(new Exception("No snapshot named " + name));
			}
			save = new Save();
			saves.put(name, save);
		}
		Snapshot snapshot = open(name, save.data, save.playedTime, save.revision);
		if (save.conflicting == null) {
			return Tasks.forResult(new DataOrConflict<>(snapshot, null));
		}
		Snapshot conflicting = open(name, save.conflicting.getSnapshotContents().readFully(),
				save.conflicting.getMetadata().getPlayedTime(), save.revision);
		return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(name, snapshot, conflicting)));
	}

	public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
		Save save = saves.get(conflictId);
		if (save.conflicting == null) {
			return Tasks.forException(new Exception("No conflict " + conflictId + " to resolve"));
		}
		save.data = snapshot.getSnapshotContents().readFully();
		save.playedTime = snapshot.getMetadata().getPlayedTime();
		save.conflicting = null;
		save.revision++;
		openSnapshots.put(snapshot, save.revision);
		return Tasks.forResult(new DataOrConflict<>(snapshot, null));
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
		Integer revision = openSnapshots.remove(snapshot);
		String name = snapshot.getMetadata().getUniqueName();
		if (revision == null) {
			return Tasks.forException(new Exception("Snapshot " + name + " is already closed"));
		}
		Save save = saves.get(name);
		Long changedTime = change.getPlayedTimeMillis();
		long playedTime = changedTime != null ? changedTime : snapshot.getMetadata().getPlayedTime();
		byte[] data = snapshot.getSnapshotContents().readFully();
		if (revision != save.revision) {
			save.conflicting = new Snapshot(new SnapshotMetadata(name, playedTime), new SnapshotContents(data));
		} else {
			save.data = data;
			save.playedTime = playedTime;
			save.revision++;
		}
		return Tasks.forResult(new SnapshotMetadata(name, playedTime));
	}

	public Task<Void> discardAndClose(Snapshot snapshot) {
		if (openSnapshots.remove(snapshot) == null) {
			return Tasks.forException(new Exception("Snapshot " + snapshot.getMetadata().getUniqueName() + " is already closed"));
		}
		return Tasks.forResult(null);
	}

	private Snapshot open(String name, byte[] data, long playedTime, int revision) {
		Snapshot snapshot = new Snapshot(new SnapshotMetadata(name, playedTime), new SnapshotContents(data));
		openSnapshots.put(snapshot, revision);
		return snapshot;
	}

	public static class DataOrConflict<T> {
		private final T data;
		private final SnapshotConflict conflict;

		DataOrConflict(T data, SnapshotConflict conflict) {
			this.data = data;
			this.conflict = conflict;
		}

		public boolean isConflict() {
			return conflict != null;
		}

		public T getData() {
			return data;
		}

		public SnapshotConflict getConflict() {
			return conflict;
		}
	}

	public static class SnapshotConflict {
		private final String conflictId;
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;

		SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
			this.conflictId = conflictId;
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
		}

		public String getConflictId() {
			return conflictId;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}
	}
}
