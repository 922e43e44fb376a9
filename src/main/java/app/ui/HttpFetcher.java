/*
 * Sends one HTTP request and tries each added URL in order until an attempt completes. Requests
 * can carry optional headers, form parameters, a status checker and a response reader. Callers
 * fill urls, params, headers and the public settings, then call execute(). serverUrl can send each
 * URL to the host named by the app.server system property. The listener hears when each attempt
 * starts and when its request has gone out. The default reader stores the body in response for
 * getResponse(). An IOException moves on to the next URL, while a status the checker rejects ends
 * the whole call with false.
 */
package app.ui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class HttpFetcher {

    public interface RequestListener {
        public void onStart(final int index, final String url);
        public void onFinish(final int index, final String url);
    }

    /**
     * Marker type only: wherever execute uses a non-null body it casts it to HttpSuccessChecker,
     * so any body assigned here must be one.
     */
    public interface RequestBody {}

    public interface ResponseReader {
        public void read(InputStream is) throws IOException;
    }

    public final List<URL> urls = new ArrayList<URL>();
    public final QueryBuilder params = new QueryBuilder(0);
    public final QueryBuilder headers = new QueryBuilder(0);
    public RequestBody body;
    public RequestListener listener;
    public ResponseReader reader;
    /**
     * Replaces response on each read and joins lines with no separators, so a body "a\r\nb" is
     * stored as "ab".
     */
    public ResponseReader defaultReader = new ResponseReader() {
        @Override
        public void read(InputStream is) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(is), 65536);
            try
            {
                response = new StringBuilder();
                for (String line; (line = br.readLine()) != null;)
                    response.append(line);
            }
            finally
            {
                br.close();
            }
        }
    };
    public RequestListener noopListener = new RequestListener() {
        @Override public void onStart(int index, String url) {}
        @Override public void onFinish(int index, String url) {}
    };

    /**
     * Null leaves the connection's default method, which changes to POST only when params are
     * present; TRUE or FALSE forces POST or GET.
     */
    public Boolean post;
    /**
     * Zero, the field default, means no timeout for HttpURLConnection.
     */
    public int connectTimeout, readTimeout;
    /**
     * When true, the response body is passed to reader; otherwise only the status is read.
     */
    public boolean readBody;

    /* Data received from the last call to execute() */
    public StringBuilder response;

    {
        listener = noopListener;
        reader = defaultReader;
    }

    /**
     * The server setting: a system property holding a base URL such as "http://127.0.0.1:8080".
     * When set, every request goes to that scheme, host and port with its own path and query
     * kept; unset, the URLs stay as added.
     */
    public static final String SERVER = "app.server";

    public static URL serverUrl(URL url) throws MalformedURLException {
        String base = System.getProperty(SERVER);
        if (base == null || base.length() == 0)
            return url;
        return new URL(new URL(base), url.getFile());
    }

    /**
     * A malformed URL is logged and not added, and the method returns false.
     */
    public boolean addUrl(String url) {
        try {
            urls.add(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string until a reader has stored a response.
     */
    public String getResponse() {
        return response == null ? "" : response.toString();
    }

    public boolean execute() {
        int i;
        HttpURLConnection connection;
        boolean fetched;
        /* Whether the response status was already accepted by the checker */
        boolean checked;
        for (i = 0; i < urls.size(); i++)
        {
            try {
                // The property is read again for each attempt, so a change between calls takes
                // effect on the next request.
                final URL url = serverUrl(urls.get(i));
                listener.onStart(i, url.toString());
                connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    // Headers must be set before any stream is opened, because HttpURLConnection
                    // rejects request properties once connected.
                    for (int j = 0; j < headers.params.size(); j++)
                        connection.setRequestProperty(headers.params.get(j).name, headers.params.get(j).value);
                    if (post != null)
                        connection.setRequestMethod(post ? "POST" : "GET");
                    if (readBody)
                        connection.setDoInput(true);
                    // Parameters become a UTF-8 query string written as the request body, and
                    // onFinish fires once it is written, before any response is read.
                    if (params.params.size() > 0) {
                        if (post == null)
                            connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        try {
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            try {
                                writer.write(params.toQueryString());
                                listener.onFinish(i, url.toString());
                            } finally {
                                writer.close();
                            }
                        } finally {
                            os.close();
                        }
                        fetched = true;
                        if (body == null) {
                            checked = false;
                            // Reading the status forces the request to complete when no body will
                            // be read.
                            if (!readBody)
                                connection.getResponseCode();
                        } else {
                            if (!((HttpSuccessChecker) body).isSuccess(connection.getResponseCode(), connection.getResponseMessage())) {
                                return false;
                            }
                            // Records that the status passed, so the check before reading the body
                            // is not repeated.
                            checked = true;
                        }
                    } else {
                        fetched = false;
                        checked = false;
                    }
                    if (readBody) {
                        InputStream is = connection.getInputStream();
                        try {
                            // Without parameters, onFinish fires only once the input stream is
                            // open, that is, after the response headers arrived.
                            if (!fetched) {
                                listener.onFinish(i, url.toString());
                                fetched = true;
                            }
                            if (body != null && !checked) {
                                if (!((HttpSuccessChecker) body).isSuccess(connection.getResponseCode(), connection.getResponseMessage())) {
                                    return false;
                                }
                            }
                            // The reader gets the stream before the finally block closes it.
                            reader.read(is);
                        } finally {
                            is.close();
                        }
                    } else if (!fetched) {
                        if (body == null) {
                            connection.connect();
                            // connect() only opens the connection; reading the status sends the request.
                            connection.getResponseCode();
                            listener.onFinish(i, url.toString());
                        } else {
                            // Opening the input stream sends the request so that the checker can
                            // see its status.
                            connection.setDoInput(true);
                            InputStream is = connection.getInputStream();
                            listener.onFinish(i, url.toString());
                            try {
                                if (!((HttpSuccessChecker) body).isSuccess(connection.getResponseCode(), connection.getResponseMessage())) {
                                    return false;
                                }
                            } finally {
                                is.close();
                            }
                        }
                    }
                    // The first attempt that gets here ends the loop, and any remaining URLs are
                    // not tried.
                    return true;
                } finally {
                    // Runs on every exit from the attempt, including the early returns of false.
                    connection.disconnect();
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when every URL attempt threw an IOException, or when urls is empty.
        return false;
    }
}
