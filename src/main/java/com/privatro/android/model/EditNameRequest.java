/*
 * Carries a name edit for one user: getBody renders first name, last name and e-mail as an escaped
 * JSON object, while the user id and API token stay out of the body and are read separately to
 * build the request address.
 */
package com.privatro.android.model;

import com.privatro.android.util.StringUtils;

/**
 * A name change for the user with userId, sent with the user's API token.
 */
public class EditNameRequest
{
    /**
     * Never written into the JSON body.
     */
    private String apiToken;
    private String userId;
    private String firstName;
    private String lastName;
    private String email;

    public EditNameRequest(String apiToken, String userId, String firstName, String lastName, String email)
    {
        this.apiToken = apiToken;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getBody()
    {
        return String.format("{\"first_name\": \"%s\", \"last_name\": \"%s\", \"email\": \"%s\"}",
                StringUtils.escapeJson(firstName), StringUtils.escapeJson(lastName), StringUtils.escapeJson(email));
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return apiToken;
    }
}
