package de.norrelia.ufxloops.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrelia.ufxloops.model.JsonModel;
import de.norrelia.ufxloops.model.SampleInfo;
import de.norrelia.ufxloops.server.CommunityServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApiClient against the community server's stand-in: an anonymous login, its registration (as
 * CommunityActivity sends it), a login with the salted hash, and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityAccountTest {

    private CommunityServer server;

    @Before
    public void startServer() throws Exception {
        server = CommunityServer.start();
        AppSession.getInstance().tokenProd = server.baseUrl();
        AppSession.getInstance().tokenDev = server.baseUrl();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        AppSession.getInstance().isFinishing = true;
        AppSession.resetInstance();
    }

    @Test
    public void registerLoginAndWrongPassword() {
        ApiClient client = ApiClient.getInstance();
        SampleInfo anonymous = client.requestLogin(null, null, null, false);
        assertEquals(0, anonymous.getIndex());
        assertTrue(anonymous.getTags().startsWith("user0"));
        AppSession.getInstance().userRegion = anonymous.getSourceUrl();
        AppSession.getInstance().setUserToken(anonymous.getThumbnailUrl());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user", "Alice"));
        params.add(new BasicNameValuePair("password", "secret1"));
        params.add(new BasicNameValuePair("email", "alice@example.com"));
        params.add(new BasicNameValuePair("recommUser", ""));
        JsonModel registered = (JsonModel) ResponseMapper.mapResponse(
                client.postRequest("api/convertRegister", params, true), JsonModel.class);
        assertEquals(0, registered.getIndex());
        // the same name again: 1, user exists
        assertEquals(1, ((JsonModel) ResponseMapper.mapResponse(
                client.postRequest("api/convertRegister", params, true), JsonModel.class)).getIndex());

        SampleInfo login = client.requestLogin("Alice", SampleUtils.saltedHash("secret1"), null, false);
        assertEquals(0, login.getIndex());
        assertEquals("Alice", login.getTags());
        // the anonymous account's start coins plus the coins for registering
        assertEquals(anonymous.getDuration() + 50, login.getDuration());
        assertEquals(2, client.requestLogin("Alice", SampleUtils.saltedHash("secret2"), null, false).getIndex());
        assertEquals(1, client.requestLogin("Bob", SampleUtils.saltedHash("secret1"), null, false).getIndex());
    }
}
