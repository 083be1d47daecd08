// Stand-in for Google Play Games' buffer of snapshot metadata, emptied when closed.
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {
	private final List<SnapshotMetadata> metas;

	public SnapshotMetadataBuffer(List<SnapshotMetadata> metas) {
		this.metas = new ArrayList<>(metas);
	}

	@Override
	public Iterator<SnapshotMetadata> iterator() {
		return metas.iterator();
	}

	public void close() {
		metas.clear();
	}
}
