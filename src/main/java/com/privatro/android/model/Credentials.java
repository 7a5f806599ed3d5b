package com.privatro.android.model;

import com.privatro.android.util.StringUtils;

/**
 * E-mail and password for log in, with the confirmation for sign up.
 */
public class Credentials
{
    private String email;
    private String password;
    private String passwordConfirmation;

    public Credentials(String email, String password)
    {
        this(email, password, null);
    }

    public Credentials(String email, String password, String passwordConfirmation)
    {
        this.email = email;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
    }

    /**
     * The JSON body that is posted; password_confirmation only when one was given.
     */
    public String getBody()
    {
        String json = String.format("{\"email\": \"%s\", \"password\": \"%s\"",
                StringUtils.escapeJson(email), StringUtils.escapeJson(password));
        if (passwordConfirmation != null) {
            json += String.format(", \"password_confirmation\": \"%s\"", StringUtils.escapeJson(passwordConfirmation));
        }
        return json + "}";
    }
}
