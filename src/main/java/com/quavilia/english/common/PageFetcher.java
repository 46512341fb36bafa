/*
 * Reads one page of the site. Three ways, from the most to the least browser-like: fetchDocument
 * (jsoup; with true it sends a browser's headers and the cookie kept from the captcha,
 * MangaUtils.lastMessage), fetchHtml (the raw HTML) and fetchDocumentPlain (a plain URL
 * connection with no browser headers).
 */
package com.quavilia.english.common;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

public class PageFetcher {
    static final String CHROME_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";
    private static final String FIREFOX_AGENT = "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6";

    private final String url;

    public PageFetcher(String url) {
        this.url = url;
    }

    private Connection connect(boolean browser) {
        Connection connection = Jsoup.connect(url).timeout(60000);
        if (!browser)
            return connection.userAgent(FIREFOX_AGENT);
        connection.userAgent(CHROME_AGENT).referrer("http://mangafox.me/")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.8");
        if (MangaUtils.lastMessage != null && !MangaUtils.lastMessage.isEmpty())
            connection.header("Cookie", MangaUtils.lastMessage);
        return connection;
    }

    public Document fetchDocument(boolean browser) throws IOException {
        return connect(browser).get();
    }

    public String fetchHtml(boolean browser) throws IOException {
        return connect(browser).execute().body();
    }

    public Document fetchDocumentPlain() throws IOException {
        return Jsoup.parse(new String(MangaUtils.fetchBytes(url, null), "UTF-8"), url);
    }
}
