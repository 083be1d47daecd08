/*
 * Creates and commits slot-1 and slot-2, then lists snapshots while leaving slot-2 out. It then
 * reopens slot-1 to compare it with a local copy that was edited after being copied from the saved
 * game, and finishes by opening slot-9, which was never created. Every loader call answers through
 * a listener, so each step idles the main looper before the next step uses the result.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the kit's cloud services' part: saves, lists and reads back a game through SnapshotLoader
 * and SnapshotData, printing each result. Run with: mvn -q test -Dtest=CloudSaveExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveExample {
	private final SnapshotLoader loader = new SnapshotLoader(RuntimeEnvironment.getApplication());
	/**
	 * Whatever open delivered last. commit and contents work on it, so each needs a successful
	 * open before it.
	 */
	private Snapshot snapshot;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open(final String name, boolean create) {
		loader.openSnapshot(name, create, SnapshotsClient.RESOLUTION_POLICY_MANUAL, new ICloudServices.IOpenSnapshotListener() {
			@Override
			public void onSuccess(Snapshot opened) {
				snapshot = opened;
				System.out.println("opened " + name);
			}

			@Override
			public void onFailure(String error) {
				System.out.println("open " + name + " failed: " + error);
			}
		});
		// Idling runs the listener before open returns, so the next line already sees the opened
		// snapshot.
		idle();
	}

	private void commit(SnapshotData data, long playedTime) {
		final String name = snapshot.getMetadata().getUniqueName();
		SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setPlayedTimeMillis(playedTime).build();
		// toString(true) writes the tag and version-code meta along with the values. Played time
		// travels in the metadata change, not in the bytes.
		loader.commitSnapshot(snapshot, change, data.toString(true).getBytes(StringUtil.CHAR_SET), new ICloudServices.ICloseSnapshotListener() {
			@Override
			public void onSuccess() {
				System.out.println("committed " + name);
			}

			@Override
			public void onFailure(String error) {
				System.out.println("commit " + name + " failed: " + error);
			}
		});
		idle();
	}

	private SnapshotData contents() {
		SnapshotData data = new SnapshotData(new JSONDataStore());
		// A newly created slot has empty contents, which load turns into an empty set of values.
		data.load(snapshot.getSnapshotContents().readFully());
		return data;
	}

	@Test
	public void run() {
		open("slot-1", true);
		SnapshotData game = contents();
		game.setValue("coins", 250);
		game.setValue("hero", "knight");
		game.setTag(System.currentTimeMillis());
		game.setVersionCode(3);
		SnapshotData local = new SnapshotData(new JSONDataStore());
		// local starts as a copy of game, then diverges with coins 300 and an extra pet, so the
		// final comparison has differences to report.
		local.copy(game);
		local.setValue("coins", 300);
		local.setValue("pet", "owl");
		commit(game, 60000);

		open("slot-2", true);
		SnapshotData other = contents();
		other.setValue("coins", 10);
		commit(other, 5000);

		// slot-2 is passed as a name to leave out, so only the other saved slots are listed.
		loader.loadSnapshots(new String[] {"slot-2"}, new ICloudServices.ILoadSnapshotsListener() {
			@Override
			public void onSuccess(List<SnapshotMetadata> snapshots) {
				for (SnapshotMetadata meta : snapshots) {
					System.out.println("listed " + meta.getUniqueName() + ", played " + meta.getPlayedTime() + " ms");
				}
			}

			@Override
			public void onFailure(String error) {
				System.out.println("listing failed: " + error);
			}
		});
		idle();

		// Reopening without create reads back the bytes the first commit wrote for slot-1.
		open("slot-1", false);
		SnapshotData saved = contents();
		System.out.println("slot-1 with meta: " + saved.toString(true));
		System.out.println("slot-1 data: " + saved);
		// saved has coins 250 and hero, while local has coins 300, hero and pet. So coins, which
		// differs, and pet, which exists only locally, are the expected keys.
		System.out.println("changed against the local copy: " + saved.getChangedKeys(local, false));

		// slot-9 was never created and create is false, so this open ends in onFailure.
		open("slot-9", false);
	}
}
