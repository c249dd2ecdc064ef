/*
 * Tests OAuthToken.parseResponse on token JSON given through ResponseFields. It reads the access
 * token and takes the expiry from expires_on as epoch seconds, while the client id and user name
 * come from the constructor. Values are accepted as JSON numbers or as numeric text. Without
 * expires_on the expiry stays null even when expires_in is present, yet non-numeric expires_in
 * text still throws NumberFormatException.
 */
package com.syterel.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaria.cloudbacko.ResponseFields;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class OAuthTokenTest
{
    private static OAuthToken parse(String json)
    {
        OAuthToken token = new OAuthToken("client-1", "user@example.com", "secret");
        token.parseResponse(new ResponseFields(json));
        return token;
    }

    @Test
    void readsATokenResponse()
    {
        OAuthToken token = parse("{\"token_type\":\"Bearer\",\"expires_in\":\"3599\",\"expires_on\":\"1767229200\",\"not_before\":\"1767225600\","
            + "\"resource\":\"https://outlook.office365.com\",\"access_token\":\"eyJ0abc\",\"refresh_token\":\"0.AV\"}");

        assertEquals("eyJ0abc", token.getAccessToken());
        // expires_on 1767229200 is not_before 1767225600 (2026-01-01T00:00Z) plus 3600, so the
        // expiry comes from expires_on and not from expires_in, which is 3599.
        assertEquals(Instant.parse("2026-01-01T01:00:00Z"), token.getExpiresOn().toInstant());
        assertEquals("client-1", token.getClientId());
        assertEquals("user@example.com", token.getUsername());
    }

    @Test
    void readsNumbersAsTextAndRejectsOtherText()
    {
        assertEquals(Instant.parse("2026-01-01T01:00:00Z"), parse("{\"expires_in\":3599,\"expires_on\":1767229200}").getExpiresOn().toInstant());
        assertNull(parse("{\"expires_in\":3599,\"access_token\":\"t\"}").getExpiresOn());
        // expires_in alone sets no expiry, yet it is still parsed, so non-numeric text fails.
        assertThrows(NumberFormatException.class, () -> parse("{\"expires_in\":\"soon\"}"));
    }
}
