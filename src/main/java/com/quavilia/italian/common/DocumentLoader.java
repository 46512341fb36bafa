/*
 * Fetches one page of the site and parses it. Jsoup encodes the characters that a URL may not hold,
 * such as the spaces of a searched title.
 */
package com.quavilia.italian.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DocumentLoader {
    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";

    private final String url;

    public DocumentLoader(String url) {
        this.url = url;
    }

    public Document load() throws Exception {
        return Jsoup.connect(url).userAgent(USER_AGENT).timeout(60000).get();
    }
}
