// Stand-in for the Drive DriveFile: a file of the local Drive stand-in, opened to read or to replace its contents.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Properties;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    /** Progress of a download; the local stand-in has none to report. */
    public interface DownloadProgressListener {
    }

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        Drive.checkConnected(client);
        Properties properties = Drive.read(client, driveId.resourceId);
        Status status = properties == null || Drive.FOLDER_MIME.equals(properties.getProperty("mimeType"))
                ? new Status(8, "No such file") : Status.SUCCESS;
        byte[] data = new byte[0];
        if (status.isSuccess() && mode == MODE_READ_ONLY) {
            try {
                data = Drive.contents(client, driveId.resourceId);
            } catch (IOException e) {
                status = new Status(8, e.getMessage());
            }
        }
        return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(status,
                status.isSuccess() ? new DriveContents(driveId, data) : null));
    }
}
