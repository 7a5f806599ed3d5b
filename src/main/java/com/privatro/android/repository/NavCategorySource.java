package com.privatro.android.repository;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.NavCategory;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.NavCategoryParser;
import com.privatro.android.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A NavCategorySource provides a method for retrieving the search index from a remote source.
 */
public final class NavCategorySource {

    /**
     * Only static methods are used; instantiation is refused.
     */
    private NavCategorySource() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    private static final String tag = NavCategorySource.class.getSimpleName();

    /**
     * Retrieves a search index file from the remote server. This method is intended to be run
     * on a background thread because it performs I/O.
     */
    public static List<NavCategory> getSearchIndex() {
        // Returned unchanged when the URL fails to parse, so that path gives an empty list rather
        // than null.
        List<NavCategory> cats = new ArrayList<NavCategory>();
        try {
            URL indexUrl = new URL("https://cdn.giftshop.example/static/search_index.json");
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(indexUrl, new NavCategoryParser());
            // The status code is not checked here. The parsed body is returned for every response,
            // so the result is whatever NavCategoryParser produced for it.
            cats = (List) response.getBody();
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return cats;
    }
}
