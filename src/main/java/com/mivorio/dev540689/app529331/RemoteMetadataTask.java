package com.mivorio.dev540689.app529331;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets the status of a Shoutcast stream: execute(streamUrl) reads /7.html on the stream's
 * scheme://host:port, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Called on the UI thread: on failure onError first, then onShoutcastInfo(null). */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        /** code: -1 the server has no status page, -3 the page cannot be read, -2 a network error. */
        void onError(String url, int code);
    }

    private static final int NO_PAGE = -1;
    private static final int IO_ERROR = -2;
    private static final int BAD_PAGE = -3;

    // Shoutcast v1 servers send the stream instead of the page to anything but a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";
    private static final int TIMEOUT = 15000;
    // The page is tiny; a server that streams audio here must not keep the task reading.
    private static final int MAX_PAGE = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String url;
    private int error;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = NO_PAGE;
                return null;
            }
            ShoutcastInfo info = parse(read(connection));
            if (info == null) {
                error = BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            error = IO_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onShoutcastInfo(info);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (text.length() < MAX_PAGE && (count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /** The status in the page's body, or null if it has none; the song title may hold commas. */
    private static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] parts = body.group(1).split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(number(parts[0]), number(parts[1]), number(parts[2]), number(parts[3]), number(parts[4]), number(parts[5]), parts[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String text) {
        return Integer.parseInt(text.trim());
    }
}
