/*
 * Uses CloudClient directly, outside the activity, against the harness's service, with a listener
 * that ignores every callback so each check reads client.status() or what the service recorded per
 * message type. The address and token come from AppConfig through resolveUrl and resolveToken, and
 * the position from a live room created through the bridge. The service's holdAcks switch leaves
 * an event unacked so a stop and start can show it is resent with its seq. Every wait polls with
 * waitFor since replies arrive after the calls return.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** CloudClient's own channel: hello first, events acked or resent, speak, settings kept offline. */
public class CloudClientTest extends AppHarness {

    /**
     * Alias of waitFor so the steps read as await(what).
     */
    private void await(String what, java.util.function.BooleanSupplier done) {
        waitFor(what, done);
    }

    @Test
    public void theOlderChannelAcksResendsAndKeepsSettings() throws Exception {
        // The position used by configure is the livePositionId of a room created for this
        // signed-up account.
        startSignedUp("pia");
        String position = call("liveRoomCreate", new JSONObject().put("name", "旧通道"))
                .getJSONObject("data").getJSONObject("room").getString("livePositionId");
        AppConfig config = AppConfig.get(activity);
        CloudClient client = new CloudClient(new CloudClient.Listener() {
            @Override public void onDown(JSONObject msg) {}
            @Override public void onState(String state, JSONObject info) {}
            @Override public void onApiLog(JSONObject entry) {}
        });
        // Settings given while offline are kept and go out once connected.
        assertTrue(client.sendSettings(new JSONObject().put("mode", "human")).getBoolean("queued"));
        // configure comes after sendSettings, so the queued settings must survive until a
        // connection exists.
        client.configure(CloudClient.resolveUrl(config), CloudClient.resolveToken(config), position);
        client.start();
        // The hello carries the configured position, and the kept settings are checked after it.
        await("hello", () -> !service.received("hello").isEmpty());
        assertEquals(position, service.received("hello").get(0).getString("livePositionId"));
        await("the kept settings", () -> !service.received("settings").isEmpty());
        assertEquals("human", service.received("settings").get(0).getJSONObject("settings").getString("mode"));

        // A msg event arrives at the service as eventType danmu, and pending falls to 0 once the
        // service acks it.
        assertTrue(client.sendEvent(new JSONObject().put("eventType", "msg").put("nickname", "小明").put("content", "hi")).getBoolean("ok"));
        await("the ack", () -> client.status().optInt("pending") == 0 && service.received("event").size() == 1);
        assertEquals("danmu", service.received("event").get(0).getString("eventType"));

        // With acks held the gift event reaches the service but stays pending at 1; stop keeps it,
        // and after start it is sent again with the same seq, making three events recorded.
        service.holdAcks(true);
        int seq = client.sendEvent(new JSONObject().put("eventType", "gift").put("nickname", "小红")).getInt("seq");
        await("the unacked event", () -> service.received("event").size() == 2);
        assertEquals(1, client.status().optInt("pending"));
        client.stop();
        service.holdAcks(false);
        client.start();
        await("the resend", () -> service.received("event").size() == 3 && client.status().optInt("pending") == 0);
        List<JSONObject> events = service.received("event");
        assertEquals(seq, events.get(2).getInt("seq"));
        assertEquals("gift", events.get(2).getString("eventType"));

        // The service records the spoken text unchanged.
        assertTrue(client.sendSpeak("插一句", 2).getBoolean("ok"));
        await("the speak", () -> !service.received("speak").isEmpty());
        assertEquals("插一句", service.received("speak").get(0).getString("text"));
        client.stop();
    }

    @Test
    public void reconnectsKeepOneSocketAndOneHeartbeat() throws Exception {
        startSignedUp("rio");
        AppConfig config = AppConfig.get(activity);
        String position = call("liveRoomCreate", new JSONObject().put("name", "一号")).getJSONObject("data").getJSONObject("room").getString("livePositionId");
        String other = call("liveRoomCreate", new JSONObject().put("name", "二号")).getJSONObject("data").getJSONObject("room").getString("livePositionId");
        CloudClient client = new CloudClient(new CloudClient.Listener() {
            @Override public void onDown(JSONObject msg) {}
            @Override public void onState(String state, JSONObject info) {}
            @Override public void onApiLog(JSONObject entry) {}
        });
        // The ServerSocket is closed as soon as its port is read, so nothing listens there and the
        // first connect is refused.
        int closedPort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        // The first address refuses, so a retry is scheduled; settings sent meanwhile connect at once.
        client.configure("ws://127.0.0.1:" + closedPort + "/", CloudClient.resolveToken(config), position);
        client.start();
        // reconnecting shows a retry is scheduled; the good address and the settings then connect
        // at once, and the 2.5 s sleep checks the pending retry adds no second hello.
        await("the retry", () -> "reconnecting".equals(client.status().optString("state")));
        client.configure(CloudClient.resolveUrl(config), CloudClient.resolveToken(config), position);
        client.sendSettings(new JSONObject().put("mode", "ai"));
        await("hello", () -> !service.received("hello").isEmpty());
        Thread.sleep(2500);
        assertEquals(1, service.received("hello").size());

        // A new position while connected replaces the socket, and only the new one stays.
        client.configure(CloudClient.resolveUrl(config), CloudClient.resolveToken(config), other);
        await("the second hello", () -> service.received("hello").size() == 2);
        // The second open's time is taken here, since the heartbeat check below counts from it.
        long opened = System.currentTimeMillis();
        assertEquals(other, service.received("hello").get(1).getString("livePositionId"));
        // One heartbeat 20 s after the last open: the replaced socket's chain has ended.
        Thread.sleep(Math.max(0, opened + 21000 - System.currentTimeMillis()));
        assertEquals(1, service.received("ping").size());
        assertEquals("connected", client.status().getString("state"));
        client.stop();
    }
}
