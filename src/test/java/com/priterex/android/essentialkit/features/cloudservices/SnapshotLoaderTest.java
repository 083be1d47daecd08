/*
 * Exercises SnapshotLoader on Robolectric's application: listing with ignored names, opening with
 * and without create, manual conflict resolution, committing and discarding. Every call reports to
 * a Result, and done idles the main looper so the result is filled before it is read. Each test
 * uses its own snapshot names, since opening a name again reaches the same save.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnapshotLoaderTest {
	private final SnapshotLoader loader = new SnapshotLoader(RuntimeEnvironment.getApplication());

	/** What a listener was handed: the value on success, else the error. */
	private static class Result implements ICloudServices.ILoadSnapshotsListener, ICloudServices.IOpenSnapshotListener,
			ICloudServices.ICloseSnapshotListener {
		/**
		 * A List of metadata, an opened Snapshot or the text closed, depending on which callback
		 * ran. It stays null on failure.
		 */
		Object value;
		String error;

		@Override
		public void onSuccess(List<SnapshotMetadata> snapshots) {
			value = snapshots;
		}

		@Override
		public void onSuccess(Snapshot snapshot) {
			value = snapshot;
		}

		@Override
		public void onSuccess() {
			value = "closed";
		}

		@Override
		public void onFailure(String error) {
			this.error = error;
		}
	}

	/**
	 * Loader callbacks run on the main looper, so idling first means result already holds the
	 * outcome when it is returned.
	 */
	private static Result done(Result result) {
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private Result open(String name, boolean create) {
		Result result = new Result();
		loader.openSnapshot(name, create, SnapshotsClient.RESOLUTION_POLICY_MANUAL, result);
		return done(result);
	}

	private Snapshot opened(String name) {
		// Opens with create. The cast yields null if the open failed.
		return (Snapshot) open(name, true).value;
	}

	private Result commit(Snapshot snapshot, long playedTime, String data) {
		Result result = new Result();
		SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setPlayedTimeMillis(playedTime).build();
		// null data is passed on as null bytes, which the tests expect to leave the saved contents
		// as they were.
		loader.commitSnapshot(snapshot, change, data == null ? null : data.getBytes(UTF_8), result);
		return done(result);
	}

	private static String read(Snapshot snapshot) {
		return new String(snapshot.getSnapshotContents().readFully(), UTF_8);
	}

	@Test
	public void loadSnapshotsListsAllButTheIgnoredNames() {
		for (String name : new String[] {"list-a", "list-b", "list-c"}) {
			commit(opened(name), 10, "{}");
		}
		Result result = new Result();
		loader.loadSnapshots(new String[] {"list-b"}, result);
		List<String> names = new ArrayList<>();
		// Other saved names may be listed as well, so the checks use contains rather than
		// comparing a whole list.
		for (SnapshotMetadata meta : (List<SnapshotMetadata>) done(result).value) {
			names.add(meta.getUniqueName());
		}
		assertTrue(names.contains("list-a") && names.contains("list-c"));
		assertTrue(!names.contains("list-b"));
	}

	@Test
	public void openSnapshotCreatesOnlyWhenAsked() {
		Result missing = open("open-missing", false);
		// Without create, a missing name fails: error is set and value is left null.
		assertNull(missing.value);
		assertNotNull(missing.error);

		Snapshot created = opened("open-created");
		assertEquals("open-created", created.getMetadata().getUniqueName());
		// A new snapshot starts with no bytes, which read returns as an empty string.
		assertEquals("", read(created));
	}

	/** Leaves the save in conflict: a copy opened before the server's commit is committed after it. */
	private void conflictOn(String name, long serverPlayedTime, long localPlayedTime) {
		Snapshot server = opened(name);
		Snapshot local = opened(name);
		commit(server, serverPlayedTime, "server");
		commit(local, localPlayedTime, "local");
	}

	private String resolvedAfterConflict(String name, long serverPlayedTime, long localPlayedTime) {
		conflictOn(name, serverPlayedTime, localPlayedTime);
		// After the conflict, opening without create delivers the snapshot chosen under manual
		// resolution. Committing it with null data keeps the chosen contents.
		Snapshot resolved = (Snapshot) open(name, false).value;
		assertEquals("closed", commit(resolved, 999, null).value);
		return read(opened(name));
	}

	@Test
	public void conflictKeepsTheLongerPlayedTimeAndTheServerOnATie() {
		// Traced: local 200 beats server 100, server 200 beats local 100, and at 150 each the
		// server copy wins.
		assertEquals("local", resolvedAfterConflict("conflict-longer", 100, 200));
		assertEquals("server", resolvedAfterConflict("conflict-shorter", 200, 100));
		assertEquals("server", resolvedAfterConflict("conflict-tie", 150, 150));
	}

	@Test
	public void conflictResolvedByAnotherOpenFirstReportsFailure() {
		conflictOn("conflict-twice", 100, 200);
		Result first = new Result();
		Result second = new Result();
		loader.openSnapshot("conflict-twice", false, SnapshotsClient.RESOLUTION_POLICY_MANUAL, first);
		// Both opens are queued before any idle, so the second meets a conflict the first has
		// already resolved and gets an error instead of a snapshot.
		loader.openSnapshot("conflict-twice", false, SnapshotsClient.RESOLUTION_POLICY_MANUAL, second);
		assertNotNull(done(first).value);
		assertNull(second.value);
		assertNotNull(second.error);
	}

	@Test
	public void commitSnapshotWritesDataAndPlayedTime() {
		assertEquals("closed", commit(opened("commit"), 1234, "{\"coins\":5}").value);
		Snapshot reopened = opened("commit");
		assertEquals("{\"coins\":5}", read(reopened));
		// The played time given in the metadata change, 1234, is read back from the reopened
		// metadata.
		assertEquals(1234, reopened.getMetadata().getPlayedTime());

		commit(reopened, 2000, null);
		// Committing with null data at 2000 keeps the earlier bytes.
		assertEquals("{\"coins\":5}", read(opened("commit")));
	}

	@Test
	public void failedCommitReportsFailure() {
		Snapshot snapshot = opened("commit-twice");
		commit(snapshot, 10, "first");
		// A snapshot that was already committed cannot be committed again, and the first commit's
		// data stays.
		Result second = commit(snapshot, 20, "second");
		assertNull(second.value);
		assertNotNull(second.error);
		assertEquals("first", read(opened("commit-twice")));
	}

	@Test
	public void discardSnapshotDropsItsChanges() {
		commit(opened("discard"), 10, "kept");
		Snapshot snapshot = opened("discard");
		// Bytes written to the opened contents are not saved when the snapshot is discarded.
		snapshot.getSnapshotContents().writeBytes("dropped".getBytes(UTF_8));
		Result result = new Result();
		loader.discardSnapshot(snapshot, result);
		assertEquals("closed", done(result).value);
		assertEquals("kept", read(opened("discard")));

		Result again = new Result();
		// Discarding the same snapshot a second time fails.
		loader.discardSnapshot(snapshot, again);
		assertNotNull(done(again).error);
	}
}
