// Stand-in for the Drive DriveFolder: a folder of the local Drive stand-in (create folders and files, query its children).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DriveFolder extends DriveResource {
    public static final class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() { return status; }
        public DriveFolder getDriveFolder() { return folder; }
    }

    public static final class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() { return status; }
        public DriveFile getDriveFile() { return file; }
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changes) {
        Drive.checkConnected(client);
        try {
            DriveId id = new DriveId(Drive.create(client, driveId.resourceId, changes, null));
            return new PendingResult<DriveFolderResult>(new DriveFolderResult(Status.SUCCESS, new DriveFolder(id)));
        } catch (IOException e) {
            return new PendingResult<DriveFolderResult>(new DriveFolderResult(new Status(8, e.getMessage()), null));
        }
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents) {
        Drive.checkConnected(client);
        try {
            DriveId id = new DriveId(Drive.create(client, driveId.resourceId, changes, contents.written()));
            return new PendingResult<DriveFileResult>(new DriveFileResult(Status.SUCCESS, new DriveFile(id)));
        } catch (IOException e) {
            return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(8, e.getMessage()), null));
        }
    }

    /** The children whose title, MIME type and trashed flag equal every filter's value. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        Drive.checkConnected(client);
        List<Metadata> found = new ArrayList<Metadata>();
        for (Metadata metadata : Drive.children(client, driveId.resourceId)) {
            boolean match = true;
            for (Filter filter : query.filters) {
                // Any field other than trashed or title is compared with the MIME type, and only
                // equality is checked; the real API filters on more fields and offers more filter
                // kinds.
                Object value = SearchableField.TRASHED.equals(filter.field) ? (Object) metadata.trashed
                        : SearchableField.TITLE.equals(filter.field) ? metadata.title : metadata.mimeType;
                match &= filter.value.equals(value);
            }
            if (match) {
                found.add(metadata);
            }
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(Status.SUCCESS,
                new AbstractDataBuffer<Metadata>(found) {
                }));
    }
}
