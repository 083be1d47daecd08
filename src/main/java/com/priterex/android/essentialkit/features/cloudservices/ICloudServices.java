/*
 * Groups the callback types through which SnapshotLoader reports its asynchronous results: a list
 * of snapshot metadata, an opened snapshot, or a finished close, with onFailure carrying an error
 * text instead.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.List;

public interface ICloudServices
{
    interface ILoadSnapshotsListener
    {
        void onSuccess(List<SnapshotMetadata> snapshots);

        void onFailure(String error);
    }

    interface IOpenSnapshotListener
    {
        void onSuccess(Snapshot snapshot);

        void onFailure(String error);
    }

    interface ICloseSnapshotListener
    {
        void onSuccess();

        void onFailure(String error);
    }
}
