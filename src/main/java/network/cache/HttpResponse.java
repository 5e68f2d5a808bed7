/*
 * Wraps an HttpURLConnection to report failed requests as text and to disconnect on close.
 */
package network.cache;

import log.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public final class HttpResponse implements Closeable {
    public final HttpURLConnection connection;


    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns null for any 2xx status; for 404, 404 / 100 is 4, not 2. A failure to read the
     * status counts as not ok. Otherwise it builds "Unable to fetch <url>. Failed with <code>"
     * followed by each line of the error body; an IOException here returns its message instead.
     */
    public final String getErrorMessage() {
        boolean ok;
        try {
            ok = connection.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            ok = false;
        }
        if (ok) {
            return null;
        }
        try {
            StringBuilder errorMsg = new StringBuilder("Unable to fetch ")
                    .append(connection.getURL()).append(". Failed with ")
                    .append(connection.getResponseCode()).append("\n");

            InputStream rawErrorStream = connection.getErrorStream();
            if (rawErrorStream == null) {
                return errorMsg.toString();
            }
            BufferedReader errorStream = new BufferedReader(new InputStreamReader(rawErrorStream));
            try {
                StringBuilder errorContent = new StringBuilder();
                String line;
                while ((line = errorStream.readLine()) != null) {
                    errorContent.append(line).append('\n');
                }
                errorMsg.append(errorContent.toString());
            } finally {
                // Errors on close are ignored so the collected message is still returned.
                try {
                    errorStream.close();
                } catch (Exception ignored) {
                }
            }

            return errorMsg.toString();
        } catch (IOException e) {
            Logger.error();
            return e.getMessage();
        }
    }

    @Override
    public final void close() {
        connection.disconnect();
    }
}
