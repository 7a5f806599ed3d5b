package com.privatro.android.repository;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Template;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.TemplateParser;
import com.privatro.android.util.Logger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A repository for a single template. This class wraps the remote
 * REST API for retrieving a template by its id.
 */

public final class TemplateRepository {

    /**
     * Only static methods are used; instantiation is refused.
     */
    private TemplateRepository() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    private static final String tag = TemplateRepository.class.getSimpleName();

    /**
     * Get a template by its id. This method blocks while the template
     * is retrieved over the network.
     *
     * @return  a Template, or null if it could not be retrieved
     */
    public static Template getTemplate(String templateId) {
        // If ApiHelper's URL fails to parse, the exception is logged and the method returns null.
        String urlStr = ApiHelper.templateUrl(templateId);
        try {
            URL templateUrl = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(templateUrl, new TemplateParser(templateId));
            // Only HTTP 200 returns the body. Every other status falls through to null, as the
            // javadoc states.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return (Template) response.getBody();
            }
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return null;
    }
}
