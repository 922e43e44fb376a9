// Stand-in for the Drive DriveContents: the bytes read from, or to be written to, a file of the local Drive stand-in.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    /** Null for new contents, not yet in a file. */
    final DriveId driveId;
    private final byte[] data;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    DriveContents(DriveId driveId, byte[] data) {
        this.driveId = driveId;
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    byte[] written() {
        return out.toByteArray();
    }

    /** The written bytes replace the file's contents. */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
        Drive.checkConnected(client);
        try {
            Drive.write(client, driveId.resourceId, written(), changes);
            return new PendingResult<Status>(Status.SUCCESS);
        } catch (IOException e) {
            return new PendingResult<Status>(new Status(8, e.getMessage()));
        }
    }

    public void discard(GoogleApiClient client) {
    }
}
