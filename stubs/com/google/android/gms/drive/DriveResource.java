// Stand-in for the Drive DriveResource: an item (file or folder) of the local Drive stand-in.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Properties;

public class DriveResource {
    public static final class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() { return status; }
        public Metadata getMetadata() { return metadata; }
    }

    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        Drive.checkConnected(client);
        // Reads only the local properties file, whereas the real resource asks the Drive service.
        Properties properties = Drive.read(client, driveId.resourceId);
        return new PendingResult<MetadataResult>(properties == null
                ? new MetadataResult(new Status(8, "No such item"), null)
                : new MetadataResult(Status.SUCCESS, new Metadata(properties)));
    }
}
