/*
 * Checks with Robolectric that a token passed to TokenRegiserService.onNewToken shows up as the
 * "token" field of the first session the backend records after the following TestSupport.login().
 */
package com.dorromex.traceusmon.fcm;

import static org.junit.Assert.assertEquals;

import com.dorromex.traceusmon.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** A push token handed to the messaging service reaches the server with the next login. */
@RunWith(RobolectricTestRunner.class)
public class TokenRegiserServiceTest {

    @Test
    public void newTokenIsSentWithTheNextLogin() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        // The service is only created, not started, so the token goes in through a direct call to
        // onNewToken.
        Robolectric.buildService(TokenRegiserService.class).create().get().onNewToken("token-de-prueba");
        TestSupport.login();
        assertEquals("token-de-prueba", backend.sessions().get(0).getAsJsonObject().get("token").getAsString());
    }
}
