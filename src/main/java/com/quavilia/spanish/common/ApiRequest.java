/*
 * Reads one address of the site (the JSON API, or a chapter's HTML pages) as text. Three ways to ask,
 * for retries: fetch() through Jsoup, fetchFallback() through HttpURLConnection and fetchDefault() as
 * a plain URL read; with browserAgent the request carries the reader's browser User-Agent.
 */
package com.quavilia.spanish.common;

import org.apache.commons.io.IOUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiRequest {
    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";
    private final String url;

    public ApiRequest(String url) {
        this.url = url;
    }

    public String fetch(boolean browserAgent) throws IOException {
        Connection connection = Jsoup.connect(url).timeout(60000).ignoreContentType(true).maxBodySize(0);
        if (browserAgent)
            connection.userAgent(USER_AGENT);
        return connection.execute().body();
    }

    public String fetchFallback(boolean browserAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        if (browserAgent)
            connection.setRequestProperty("User-Agent", USER_AGENT);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public String fetchDefault() throws IOException {
        return IOUtils.toString(new URL(url), "UTF-8");
    }
}
