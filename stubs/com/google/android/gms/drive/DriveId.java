// Stand-in for the Drive DriveId: the id of an item of the local Drive stand-in, encoded as "DriveId:ID".
package com.google.android.gms.drive;

public final class DriveId {
    private static final String PREFIX = "DriveId:";

    final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX) || encoded.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }
}
