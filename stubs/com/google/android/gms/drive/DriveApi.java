// Stand-in for the Drive DriveApi: entry points of the local Drive stand-in (root folder, items by id, new contents, sync).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

public final class DriveApi {
    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() { return status; }
        public DriveContents getDriveContents() { return contents; }
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final AbstractDataBuffer<Metadata> buffer;

        MetadataBufferResult(Status status, AbstractDataBuffer<Metadata> buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() { return status; }
        public AbstractDataBuffer<Metadata> getMetadataBuffer() { return buffer; }
    }

    DriveApi() {
    }

    /** Everything is local, so there is nothing to sync. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        Drive.checkConnected(client);
        // Always SUCCESS, with no rate limit, unlike the real Drive API, which can refuse sync
        // requests made too often.
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(Drive.ROOT));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id);
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        Drive.checkConnected(client);
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(Status.SUCCESS, new DriveContents(null, new byte[0])));
    }
}
