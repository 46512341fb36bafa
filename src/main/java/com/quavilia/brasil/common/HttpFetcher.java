/*
 * Reads one page of mangahost.net as a desktop browser does and parses it with jsoup; with cookies,
 * it sends those that the captcha page left (MangaUtils.cookies). A captcha page comes back as it is.
 */
package com.quavilia.brasil.common;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

public class HttpFetcher {
    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";

    private final String url;

    public HttpFetcher(String url) {
        this.url = url;
    }

    public Document fetch(boolean withCookies) throws IOException {
        Connection connection = Jsoup.connect(url).userAgent(USER_AGENT).timeout(60000);
        if (withCookies && MangaUtils.cookies != null && !MangaUtils.cookies.isEmpty())
            connection.header("Cookie", MangaUtils.cookies);
        return connection.get();
    }
}
