/*
 * Holds an OAuth token response together with the client id, username and password it belongs to.
 * The constructor stores the credentials, parseResponse fills the token fields by looking up
 * standard OAuth field names in a ResponseFields, and the getters expose the expiry, access token
 * and credentials. expiresIn and both dates keep their earlier values when the response gives a
 * null or empty string for them.
 */
package com.syterel.exchange;

import com.ixdaria.cloudbacko.ResponseFields;

import java.util.Calendar;
import java.util.Date;

public class OAuthToken
{
    private String type;
    private int expiresIn;

    private String scope;
    private Date expiresOn;
    private Date notBefore;

    private String resource;
    private String accessToken;
    private String refreshToken;

    private String clientId;
    private String username;
    private String password;

    public OAuthToken(String clientId, String username, String password)
    {
        this.clientId = clientId;
        this.username = username;
        this.password = password;
    }

    /**
     * Package-private, so only code in this package can fill in the token fields.
     */
    void parseResponse(ResponseFields response)
    {
        type = response.getValue("token_type");

        String expiresInString = response.getValue("expires_in");

        // On a fresh object a missing or empty expires_in leaves expiresIn at 0; a non-numeric
        // value makes parseInt throw NumberFormatException.
        if(expiresInString != null && expiresInString.length() > 0)
        {
            expiresIn = Integer.parseInt(expiresInString);
        }

        scope = response.getValue("scope");
        resource = response.getValue("resource");

        // expires_on and not_before are given in seconds since the epoch
        String expiresOnString = response.getValue("expires_on");

        if(expiresOnString != null && expiresOnString.length() > 0)
        {
            // Parsing as int caps the value at 2147483647 seconds; anything larger throws.
            int seconds = Integer.parseInt(expiresOnString);

            Calendar calendar = Calendar.getInstance();
            // Starting from epoch millisecond zero and adding the seconds turns, for example, 3600
            // into one hour after the epoch.
            calendar.setTimeInMillis(0L);
            calendar.add(Calendar.SECOND, seconds);

            expiresOn = calendar.getTime();
        }

        String notBeforeString = response.getValue("not_before");

        if(notBeforeString != null && notBeforeString.length() > 0)
        {
            // Follows the same parsing and conversion as expires_on above.
            int seconds = Integer.parseInt(notBeforeString);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(0L);
            calendar.add(Calendar.SECOND, seconds);

            notBefore = calendar.getTime();
        }

        accessToken = response.getValue("access_token");
        refreshToken = response.getValue("refresh_token");
    }

    public Date getExpiresOn()
    {
        return expiresOn;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
