/*
 * Calls the HTTP helper against a closed port and the in-process test server. A refused connection
 * surfaces as a handled exception wrapping the connection error. A refused token or login surfaces
 * as an `HttpResponseException` carrying its status. It also checks how item ids are split into
 * edit calls of at most 50 and how signed long ids map to hex tag strings.
 */
package com.sollerel.jreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.exception.HandledIOException;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP rules under every sync and account call. */
@RunWith(RobolectricTestRunner.class)
public class HTTPHelperTest {

    @Test
    public void networkFailuresAreHandledAndHttpErrorsCarryTheirStatus() throws Exception {
        final HTTPHelper http = HTTPHelper.INSTANCE;
        final String base = TestServer.get().base;
        int closedPort;
        // Binding port 0 takes a free port; closing the socket at once leaves a port where nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try { // nobody listens: a handled failure
            http.executeGet(http.getDefaultHTTPGet("http://127.0.0.1:" + closedPort + "/reader/api/0/token", null, "x"));
            fail();
        } catch (HandledIOException e) {
            assertEquals(HttpHostConnectException.class, e.getCause().getClass());
        }
        try { // the server refuses a token: the status, for the token renewal
            http.executeGet(http.getDefaultHTTPGet(base + "/reader/api/0/subscription/list", http.getDefaultHTTPGetParams(), "unknown"));
            fail();
        } catch (HttpResponseException e) {
            // The status must survive so callers can tell a stale token (401) from other failures.
            assertEquals(401, e.getStatusCode());
        }
        try { // and a refused ClientLogin
            http.executePost(http.getDefaultHTTPPost(base + "/accounts/ClientLogin",
                    Arrays.<NameValuePair>asList(new BasicNameValuePair("Email", "ann.reader@example.com"), new BasicNameValuePair("Passwd", "no")), null));
            fail();
        } catch (HttpResponseException e) {
            // A wrong password at login gives 403, not the 401 of a bad token.
            assertEquals(403, e.getStatusCode());
        }
    }

    @Test
    public void editTagCallsTakeAtMostFiftyItemsEach() {
        final List<NameValuePair> base = HTTPHelper.INSTANCE.getDefaultHTTPPostParams("T0123456789012345678901");
        final List<Long> ids = new ArrayList<>();
        for (long i = 0; i < 120; i++) {
            ids.add(i);
        }
        // 120 ids split into 50, 50 and 20, so 3 calls, each starting with its own copy of the
        // base parameters.
        final List<List<NameValuePair>> calls = HTTPHelper.INSTANCE.buildHttpParamsList(base, "i", ids, 50);
        assertEquals(3, calls.size());
        assertEquals(base.size() + 50, calls.get(0).size());
        assertEquals(base.size() + 20, calls.get(2).size());
        assertEquals(base, calls.get(2).subList(0, base.size()));
        // The last call carries ids 100 to 119 in order, ending with "119".
        assertEquals(new BasicNameValuePair("i", "119"), calls.get(2).get(calls.get(2).size() - 1));
        assertEquals(4, base.size()); // the caller's list is left alone
    }

    @Test
    public void itemIdsConvertBothWaysAboveTheSignedRange() {
        // The id's top bit is set, so as a signed long it is negative; the conversion must treat
        // the 16 hex digits as unsigned both ways.
        final String tag = "tag:google.com,2005:reader/item/f1e2d3c4b5a60201";
        assertEquals(0xf1e2d3c4b5a60201L, GReaderHelper.itemIDStringToSignedLong(tag));
        assertEquals(tag, GReaderHelper.itemIDSignedLongToString(0xf1e2d3c4b5a60201L));
        // Small ids are zero-padded to 16 hex digits: 255 becomes 00000000000000ff.
        assertEquals("tag:google.com,2005:reader/item/00000000000000ff", GReaderHelper.itemIDSignedLongToString(255L));
    }
}
