package com.fenmetix.tv.remote;

import com.fenmetix.live.TestBackend;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {
    @Test
    public void httpAndResolverFailuresFollowTheirRules() {
        assertTrue(RemoteApiException.httpError(401).isAuthorizationFailure());
        assertTrue(RemoteApiException.httpError(403).isAuthorizationFailure());
        assertFalse(RemoteApiException.httpError(402).isAuthorizationFailure());

        RemoteApiException unknown = RemoteApiException.resolverFailure("Elsewhere", "timeout");
        assertEquals(502, unknown.status);
        assertEquals("http_error", unknown.code);
        assertNull(unknown.resolverServer);

        String embed = "https://rumble.com/embed/v5abc/?pub=4";
        assertEquals(embed, RemoteApiException.resolverFailure("Rumble", "http_403", embed).officialPlayerUrl);
        RemoteApiException other = RemoteApiException.resolverFailure("Rumble", "timeout", embed);
        assertEquals("timeout", other.resolverReason);
        assertNull(other.officialPlayerUrl);
        assertFalse(RemoteApiException.isOfficialRumblePlayerUrl("https://rumble.com/embed/v5abc/?pub=4&x=1"));
    }

    @Test
    public void serverErrorsKeepTheirStatusAndCode() throws Exception {
        RemoteApiClient client = new RemoteApiClient(TestBackend.SERVER.url());
        RemoteApiException unpaired = assertThrows(RemoteApiException.class,
                () -> client.session("token-0123456789abcdef"));
        assertTrue(unpaired.isAuthorizationFailure());
        assertEquals("unauthorized", unpaired.code);

        String token = TestBackend.pair(RuntimeEnvironment.getApplication()).token;
        RemoteApiException subscription = assertThrows(RemoteApiException.class,
                () -> client.livePlaybackCandidates(token, "estreno-premium"));
        assertEquals(402, subscription.status);
        assertEquals("subscription_required", subscription.code);
        RemoteApiException resolver = assertThrows(RemoteApiException.class,
                () -> client.livePlaybackCandidates(token, "video-externo"));
        assertEquals("VOE", resolver.resolverServer);
        assertEquals("timeout", resolver.resolverReason);
    }

    @Test
    public void invalidAnswersFailWholeNeverPartially() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"entries\":[{\"id\":\"ok\",\"title\":\"A\"},{\"id\":\"not ok\",\"title\":\"B\"}],"
                    + "\"page\":1,\"limit\":36,\"total\":2,\"hasNext\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        try {
            RemoteApiException invalid = assertThrows(RemoteApiException.class, () -> new RemoteApiClient(
                    "http://127.0.0.1:" + server.getAddress().getPort()).getAndroidChannels("t", 1, 36, null, ""));
            assertEquals("invalid_response", invalid.code);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fieldChecksRefuseUnsafeValues() throws Exception {
        JSONObject object = new JSONObject("{\"a\":\"x\\u0007\",\"b\":null,\"n\":0,\"m\":5}");
        assertThrows(IllegalArgumentException.class, () -> RemoteApiClient.required(object, "a", 10));
        assertThrows(IllegalArgumentException.class, () -> RemoteApiClient.required(object, "b", 10));
        assertEquals("", RemoteApiClient.optional(object, "b", 10));
        assertThrows(IllegalArgumentException.class, () -> RemoteApiClient.positiveLong(object, "n"));
        assertEquals(5L, RemoteApiClient.positiveLong(object, "m"));
        assertTrue(RemoteApiClient.safeText("", 0));
        assertFalse(RemoteApiClient.safeText("abc", 2));
        assertThrows(IllegalArgumentException.class, () -> RemoteApiClient.validateToken("short"));
    }
}
