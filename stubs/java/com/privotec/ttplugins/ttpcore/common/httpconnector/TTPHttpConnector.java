/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** HTTP GET downloads; a URL with no scheme gets https://. */
public class TTPHttpConnector {
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    /** @return the body, or null on any failure. */
    public String startDownload(String url) {
        return startDownload(url, DEFAULT_TIMEOUT_MS);
    }

    public String startDownload(String url, int timeoutMs) {
        try (InputStream in = open(url, timeoutMs)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves the file in the folder under the URL's last path segment. */
    public boolean startDownload(String url, String folder) {
        try (InputStream in = open(url, DEFAULT_TIMEOUT_MS)) {
            File file = new File(folder, Uri.parse(url).getLastPathSegment());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private InputStream open(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url != null && !url.contains("://") ? "https://" + url : url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }
}
