// Stand-in for the Drive API entry point: a small working Drive kept in a local directory (by default the app's files dir, subfolder "drive").
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class Drive {
    public static final Api API = new Api("drive");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    /**
     * The items are kept in the "drive" subfolder of the app's files dir. Each item is
     * "ID.properties" (title, mimeType, parent, trashed) and, for a file, "ID" with its contents.
     * The root folder has the id "root" and no files of its own.
     */
    static final String ROOT = "root";
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private Drive() {
    }

    static File dir(GoogleApiClient client) {
        File dir = new File(client.context.getFilesDir(), "drive");
        dir.mkdirs();
        return dir;
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** The item's metadata, or null when there is no such item. */
    static synchronized Properties read(GoogleApiClient client, String id) {
        File file = new File(dir(client), id + ".properties");
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        properties.setProperty("id", id);
        return properties;
    }

    static synchronized byte[] contents(GoogleApiClient client, String id) throws IOException {
        File file = new File(dir(client), id);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    /** Writes a file's contents (when given) and the metadata changes (when given). */
    static synchronized void write(GoogleApiClient client, String id, byte[] data, MetadataChangeSet changes) throws IOException {
        Properties properties = read(client, id);
        if (properties == null) {
            throw new IOException("no such item: " + id);
        }
        if (data != null) {
            try (OutputStream out = new FileOutputStream(new File(dir(client), id))) {
                out.write(data);
            }
        }
        if (changes != null) {
            if (changes.title != null) properties.setProperty("title", changes.title);
            if (changes.mimeType != null) properties.setProperty("mimeType", changes.mimeType);
        }
        properties.remove("id");
        try (OutputStream out = new FileOutputStream(new File(dir(client), id + ".properties"))) {
            properties.store(out, null);
        }
    }

    /** Creates an item under the parent folder; data null makes a folder. Returns the new id. */
    static synchronized String create(GoogleApiClient client, String parent, MetadataChangeSet changes, byte[] data) throws IOException {
        String id = UUID.randomUUID().toString();
        Properties properties = new Properties();
        properties.setProperty("title", changes.title != null ? changes.title : "");
        properties.setProperty("mimeType", data == null ? FOLDER_MIME
                : changes.mimeType != null ? changes.mimeType : "application/octet-stream");
        properties.setProperty("parent", parent);
        properties.setProperty("trashed", "false");
        try (OutputStream out = new FileOutputStream(new File(dir(client), id + ".properties"))) {
            properties.store(out, null);
        }
        if (data != null) {
            write(client, id, data, null);
        }
        return id;
    }

    static synchronized List<Metadata> children(GoogleApiClient client, String parent) {
        List<Metadata> children = new ArrayList<Metadata>();
        File[] files = dir(client).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".properties")) {
                    Properties properties = read(client, name.substring(0, name.length() - ".properties".length()));
                    if (properties != null && parent.equals(properties.getProperty("parent"))) {
                        children.add(new Metadata(properties));
                    }
                }
            }
        }
        return children;
    }
}
