/*
 * Reads one page of the site as a jsoup Document, with a browser's user agent.
 */
package com.quavilia.russian.common;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

public class PageFetcher {
    private final String url;

    public PageFetcher(String url) {
        this.url = url;
    }

    // withCookie: also send the captcha cookie that the home screen's web view was given
    public Document fetch(boolean withCookie) throws IOException {
        Connection connection = Jsoup.connect(url).userAgent(AppConfig.USER_AGENT).timeout(60000);
        if (withCookie && AppConfig.cookie != null && !AppConfig.cookie.isEmpty())
            connection.header("Cookie", AppConfig.cookie);
        return connection.get();
    }
}
