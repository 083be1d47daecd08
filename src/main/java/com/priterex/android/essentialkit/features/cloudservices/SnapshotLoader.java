/*
 * Runs Google Play Games snapshot operations for the last signed-in account and reports each
 * outcome to a listener callback. Listing loads snapshot metadata, skips names the caller wants
 * ignored, and hands on frozen copies before the buffer is closed. Opening may return a conflict,
 * which is resolved here by played time before the listener sees a snapshot. An opened snapshot is
 * then ended either by discarding it or by committing new bytes and a metadata change. The load,
 * open, discard and commit calls are asynchronous, so their results arrive in the Task completion
 * callbacks, not as return values.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.utilities.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SnapshotLoader
{
    /**
     * Kept so that a snapshots client can be built for each operation.
     */
    Context context;

    public SnapshotLoader(Context context)
    {
        this.context = context;
    }

    public void loadSnapshots(final String[] ignoreSnapshotNames, final ICloudServices.ILoadSnapshotsListener listener)
    {
        SnapshotsClient snapshotsClient = getSnapshotClient();
        // load(true) asks for a forced reload from the server instead of cached metadata.
        snapshotsClient.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>()
        {
            @Override
            public void onComplete(Task<AnnotatedData<SnapshotMetadataBuffer>> task)
            {
                if (task.isSuccessful())
                {

                    AnnotatedData<SnapshotMetadataBuffer> annotatedData = task.getResult();
                    SnapshotMetadataBuffer snapshotMetas = annotatedData.get();

                    // Arrays.asList needs a non-null array; pass an empty one to ignore nothing.
                    List<String> ignoredNames = Arrays.asList(ignoreSnapshotNames);
                    List<SnapshotMetadata> metas = new ArrayList<>();

                    for (SnapshotMetadata meta : snapshotMetas)
                    {
                        if (ignoredNames.contains(meta.getUniqueName()))
                        {
                            Logger.debug("Skipping the snapshotmeta as its ignored : " + meta.getUniqueName());
                            continue;
                        }
                        // freeze() copies each entry out of the buffer, because buffer-backed
                        // metadata is no longer valid once the buffer is closed below.
                        metas.add(meta.freeze());
                    }
                    listener.onSuccess(metas);
                    // The buffer is closed only after the listener returns and only on success;
                    // the frozen copies stay usable after that.
                    snapshotMetas.close();
                }
                else
                {
                    listener.onFailure(task.getException().getMessage());
                }

            }
        });

    }

    /**
     * Opens a snapshot, resolving any conflict
     * 
     * @param snapshotToLoad The snapshot unique name
     */
    public void openSnapshot(final String snapshotToLoad, boolean shouldAutomaticallyCreate, int conflictPolicy,
            final ICloudServices.IOpenSnapshotListener listener)
    {

        // The try covers only building the client and starting the open call; errors after that
        // arrive through the task callback instead.
        try
        {
            final SnapshotsClient client = getSnapshotClient();
            client.open(snapshotToLoad, shouldAutomaticallyCreate, conflictPolicy).addOnCompleteListener(
                    new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
                    {
                        @Override
                        public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                        {
                            if (task.isSuccessful())
                            {
                                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                                if (result.isConflict())
                                {
                                    // Resolving the conflict
                                    SnapshotsClient.SnapshotConflict conflict = result.getConflict();

                                    Snapshot conflictingSnapshot = conflict.getConflictingSnapshot();
                                    Snapshot serverSnapshot = conflict.getSnapshot();
                                    // Resolve between conflicts
                                    // Strategy: pick the snapshot with the longer played time, the server one on a tie.
                                    Snapshot resolvedSnapshot = conflictingSnapshot;
                                    // The tie goes to the server through >=. Example: played time
                                    // 120 on the server against 90 on the conflicting one picks
                                    // the server; 60 against 90 picks the conflicting one; 60
                                    // against 60 picks the server.
                                    if (serverSnapshot.getMetadata().getPlayedTime() >= conflictingSnapshot.getMetadata().getPlayedTime())
                                    {
                                        resolvedSnapshot = serverSnapshot;
                                    }

                                    // The conflict id tells the client which pending conflict this
                                    // choice answers.
                                    client.resolveConflict(conflict.getConflictId(), resolvedSnapshot).addOnCompleteListener(
                                            new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
                                            {
                                                @Override
                                                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                                {
                                                    // The listener gets the snapshot that the resolve
                                                    // returns; a failed resolve or a further conflict fails.
                                                    if (task.isSuccessful() && !task.getResult().isConflict())
                                                    {
                                                        listener.onSuccess(task.getResult().getData());
                                                    }
                                                    else
                                                    {
                                                        listener.onFailure(task.isSuccessful() ? "Conflict not resolved" : task.getException().getMessage());
                                                    }
                                                }
                                            });

                                }
                                else
                                {
                                    // success
                                    Snapshot snapshot = result.getData();
                                    // The snapshot stays open, so the caller must later end it
                                    // with commitSnapshot or discardSnapshot.
                                    listener.onSuccess(snapshot);
                                }
                            }
                            else
                            {
                                Logger.error("Error while loading: " + task.getException().getMessage());
                                listener.onFailure(task.getException().getMessage());
                            }

                        }
                    });
        }
        catch (Exception e)
        {
            listener.onFailure(e.getMessage());
        }

    }

    /**
     * Closes the snapshot without saving any changes made to its contents, then reports the
     * outcome of that close to the listener.
     */
    public void discardSnapshot(final Snapshot snapshot, final ICloudServices.ICloseSnapshotListener listener)
    {
        final SnapshotsClient snapshotsClient = getSnapshotClient();
        snapshotsClient.discardAndClose(snapshot).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    listener.onSuccess();
                }
                else
                {
                    listener.onFailure(task.getException().getMessage());
                }
            }
        });
    }

    /**
     * Null data commits only the metadata change and keeps the snapshot's current contents.
     */
    public void commitSnapshot(Snapshot snapshot, SnapshotMetadataChange metaChange, byte[] data, final ICloudServices.ICloseSnapshotListener listener)
    {
        final SnapshotsClient snapshotsClient = getSnapshotClient();

        if (data != null)
        {
            // writeBytes replaces the whole contents before commitAndClose sends them together
            // with the metadata change.
            snapshot.getSnapshotContents().writeBytes(data);
        }

        snapshotsClient.commitAndClose(snapshot, metaChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>()
        {
            @Override
            public void onComplete(Task<SnapshotMetadata> task)
            {
                Logger.debug("Finished closing snapshot...");
                if (task.isSuccessful())
                {
                    listener.onSuccess();
                }
                else
                {
                    Logger.debug("Error committing to snapshot");
                    // After a failed commit the snapshot is discarded and closed; the result of
                    // that discard is not observed, and the listener gets the commit error.
                    snapshotsClient.discardAndClose(snapshot);
                    listener.onFailure(task.getException().getMessage());
                }
            }
        });
    }

    private SnapshotsClient getSnapshotClient()
    {
        // Each call builds the client for whichever account signed in last, so a change of account
        // takes effect on the next operation.
        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
    }

}
