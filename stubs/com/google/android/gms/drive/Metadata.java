// Stand-in for the Drive Metadata: title, MIME type and trashed flag of an item of the local Drive stand-in.
package com.google.android.gms.drive;

import java.util.Properties;

public final class Metadata {
    final DriveId driveId;
    final String title;
    final String mimeType;
    final boolean trashed;

    Metadata(Properties properties) {
        driveId = new DriveId(properties.getProperty("id"));
        title = properties.getProperty("title");
        mimeType = properties.getProperty("mimeType");
        trashed = Boolean.parseBoolean(properties.getProperty("trashed"));
    }

    public DriveId getDriveId() { return driveId; }
    public boolean isTrashed() { return trashed; }
    public boolean isFolder() { return Drive.FOLDER_MIME.equals(mimeType); }

    /** The stand-in has no app folder. */
    public boolean isInAppFolder() { return false; }
}
