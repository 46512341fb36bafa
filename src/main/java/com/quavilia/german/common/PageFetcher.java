/*
 * Reads one page of the site as HTML with a browser's User-Agent and, when asked, the cookie that
 * the site's captcha left (AppStorage.cookie). Three ways to ask, for retries: fetch() through
 * Jsoup, fetchAlternate() through HttpURLConnection and fetchFallback() as a plain URL read.
 */
package com.quavilia.german.common;

import org.apache.commons.io.IOUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageFetcher {
    private final String url;

    public PageFetcher(String url) {
        this.url = url;
    }

    private boolean hasCookie(boolean withCookie) {
        return withCookie && AppStorage.cookie != null && !AppStorage.cookie.isEmpty();
    }

    public String fetch(boolean withCookie) throws IOException {
        Connection connection = Jsoup.connect(url).userAgent(AppStorage.USER_AGENT).timeout(60000).ignoreContentType(true);
        if (hasCookie(withCookie))
            connection.header("Cookie", AppStorage.cookie);
        return connection.execute().body();
    }

    public String fetchAlternate(boolean withCookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", AppStorage.USER_AGENT);
        if (hasCookie(withCookie))
            connection.setRequestProperty("Cookie", AppStorage.cookie);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public String fetchFallback() throws IOException {
        return IOUtils.toString(new URL(url), "UTF-8");
    }
}
