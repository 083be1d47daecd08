/*
 * Checks SnapshotData over a JSONDataStore. It covers how load parses bytes and how user values
 * share one store with the tag and version-code meta yet can be listed apart. It also covers which
 * keys getChangedKeys reports between two copies, and how updateFrom merges where copy replaces.
 * Each case builds its data from JSON text through the data helper.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotDataTest {
	/**
	 * Any fixed tag will do here, since it only needs to survive the round trips below.
	 */
	private static final long TAG = 1767225600000L;

	private static SnapshotData data(String json) {
		SnapshotData data = new SnapshotData(new JSONDataStore());
		data.load(json.getBytes(UTF_8));
		return data;
	}

	private static List<String> list(Iterator<String> keys) {
		List<String> list = new ArrayList<>();
		keys.forEachRemaining(list::add);
		return list;
	}

	@Test
	public void loadReadsJsonTextBase64OrNothing() throws Exception {
		// JSON text and the same JSON in Base64 both load, and numbers come back boxed, so they
		// compare equal to int literals.
		assertEquals(5, data("{\"coins\":5}").getValue("coins"));
		String base64 = Base64.encodeToString("{\"coins\":6}".getBytes(UTF_8), Base64.DEFAULT);
		assertEquals(6, data(base64).getValue("coins"));

		SnapshotData data = data("{\"coins\":7}");
		// Input that is neither JSON nor Base64 leaves the data empty instead of keeping the
		// earlier coins, and a truncated object does the same.
		data.load("not json at all!".getBytes(UTF_8));
		assertEquals("{}", data.toString(true));
		data.load(new JSONObject("{\"lives\":3}"));
		assertEquals("{\"lives\":3}", data.toString(true));
		data.load("{\"coin\":5".getBytes(UTF_8));
		assertEquals("{}", data.toString(true));
	}

	@Test
	public void valuesAndMetaShareTheStore() {
		SnapshotData data = data("");
		data.setValue("name", "hero");
		data.setValue("level", 4);
		data.remove("level");
		data.setTag(TAG);
		data.setVersionCode(3);
		assertEquals("hero", data.getValue("name"));
		assertNull(data.getValue("level"));
		assertEquals(TAG, data.getTag());
		assertEquals(Collections.singletonList("name"), list(data.getKeys(false)));
		// Meta keys appear only with true, and after the user keys. The removed level leaves no
		// key behind.
		assertEquals(Arrays.asList("name", data.TAG_KEY, data.VERSION_CODE_KEY), list(data.getKeys(true)));

		assertEquals("{\"name\":\"hero\"}", data.toString());
		// Reloading the toString(true) output keeps the tag, and the tag 7 shows that a small
		// value round-trips as well.
		assertEquals(TAG, data(data.toString(true)).getTag());
		data.setTag(7);
		assertEquals(7, data(data.toString(true)).getTag());
	}

	@Test
	public void changedKeysCoverBothSidesWithOrWithoutMeta() {
		SnapshotData local = data("{\"same\":1,\"changed\":2,\"localOnly\":3}");
		SnapshotData remote = data("{\"same\":1,\"changed\":9,\"remoteOnly\":4}");
		remote.setTag(TAG);
		// changed differs, while localOnly and remoteOnly each exist on one side only, and same is
		// left out. With meta included, the tag set only on remote adds TAG_KEY at the end.
		assertEquals(Arrays.asList("changed", "localOnly", "remoteOnly"), local.getChangedKeys(remote, false));
		assertEquals(Arrays.asList("changed", "localOnly", "remoteOnly", remote.TAG_KEY), local.getChangedKeys(remote, true));
		assertFalse(local.hasSameTag(remote));
		local.setTag(TAG);
		assertTrue(local.hasSameTag(remote));
	}

	@Test
	public void updateFromMergesWhileCopyReplaces() {
		SnapshotData remote = data("{\"coins\":9,\"remoteOnly\":1}");
		SnapshotData merged = data("{\"coins\":1,\"localOnly\":2}");
		merged.clearDirtyFlags();
		merged.updateFrom(remote);
		assertTrue(merged.isWriteDirty());
		// remote wins on coins, localOnly stays, and remoteOnly is appended. coins keeps its first
		// position.
		assertEquals("{\"coins\":9,\"localOnly\":2,\"remoteOnly\":1}", merged.toString());

		SnapshotData copied = data("{\"coins\":1,\"localOnly\":2}");
		copied.copy(remote);
		// copy removes localOnly entirely instead of merging.
		assertEquals("{\"coins\":9,\"remoteOnly\":1}", copied.toString());
		copied.clearDirtyFlags();
		assertFalse(copied.isWriteDirty());
	}
}
