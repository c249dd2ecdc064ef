/*
 * Parses a token response read as JSON from the file named by the first argument into an
 * OAuthToken, then prints the access token, the expiry and the client id. Running it without an
 * argument throws ArrayIndexOutOfBoundsException.
 */
package com.syterel.exchange;

import com.ixdaria.cloudbacko.ResponseFields;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads a token response given as a JSON file and prints the token
 */
public class OAuthTokenExample
{
    public static void main(String[] args) throws Exception
    {
        OAuthToken token = new OAuthToken("example-client", "user@example.com", "secret");
        token.parseResponse(new ResponseFields(Files.readString(Path.of(args[0]))));

        System.out.println("Access token: " + token.getAccessToken());
        // An absent expiry prints "not given" instead of an instant
        System.out.println("Expires on:   " + (token.getExpiresOn() == null ? "not given" : token.getExpiresOn().toInstant()));
        System.out.println("Client id:    " + token.getClientId());
    }
}
