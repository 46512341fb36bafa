package com.quavilia.chinese;

import android.widget.ListView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

public class BrowseTest extends ZhTestBase {
    @Test
    public void homeListShowsTheSitesTitles() {
        startMain();
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = mangaList();
                return list != null && rows(list) >= 20;
            }
        });
        assertTrue(rows(mangaList()) >= 20);
    }
}
