/*
 * Covers live-room management through the bridge for a signed-up account: creating, listing,
 * starting, saving per-room settings, stopping and deleting rooms. It also checks how stopping a
 * room interacts with the local cloud session. The create helper unwraps data.room, whose id and
 * livePositionId feed the later calls.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LiveRoomsTest extends AppHarness {

    private JSONObject create(String name) throws Exception {
        return call("liveRoomCreate", new JSONObject().put("name", name)).getJSONObject("data").getJSONObject("room");
    }

    @Test
    public void liveRoomsAreCreatedStartedConfiguredAndDeleted() throws Exception {
        startSignedUp("carol");
        JSONObject one = create("一号直播间");
        JSONObject two = create("二号直播间");
        // Each created room gets its own livePositionId, even when two are created back to back.
        assertFalse(one.getString("livePositionId").equals(two.getString("livePositionId")));
        JSONArray rooms = call("liveRooms").getJSONObject("data").getJSONArray("rooms");
        assertEquals(2, rooms.length());

        assertEquals("live", call("liveRoomStart", one.getInt("id")).getJSONObject("data").getJSONObject("room").getString("status"));
        call("liveRoomSaveSettings", new JSONObject().put("id", one.getInt("id")).put("settings", new JSONObject().put("script", "第一句")));
        assertEquals("第一句", call("liveRoomSettings", one.getInt("id")).getJSONObject("data").getJSONObject("settings").getString("script"));
        // Only room one was started, so stopping all live rooms reports exactly 1 stopped.
        assertEquals(1, call("liveStopAll").getJSONObject("data").getInt("stopped"));

        assertTrue(call("liveRoomDelete", two.getInt("id")).getBoolean("ok"));
        assertEquals(1, call("liveRooms").getJSONObject("data").getJSONArray("rooms").length());
        // A second delete of the same id answers ok false with status 404 rather than succeeding
        // quietly.
        JSONObject gone = call("liveRoomDelete", two.getInt("id"));
        assertFalse(gone.getBoolean("ok"));
        assertEquals(404, gone.getInt("status"));
    }

    @Test
    public void stoppingTheCurrentPositionStopsTheLocalSessionAndAnotherLeavesItRunning() throws Exception {
        startSignedUp("dave");
        JSONObject current = create("当前");
        JSONObject other = create("其他");
        // The session is bound to the current room's livePositionId; waitFor polls until some
        // cloud-state event payload contains "connected".
        call("cloudStart", new JSONObject().put("livePositionId", current.getString("livePositionId")));
        waitFor("the connection", () -> events("cloud-state").stream().anyMatch(s -> s.contains("\"connected\"")));

        // Stopping a room that is not the session's position leaves the session connected.
        assertTrue(call("liveRoomStop", other.getInt("id")).getBoolean("ok"));
        assertEquals("connected", call("cloudStatus").getString("state"));

        // Stopping the session's own position ends it: the state returns to idle and capture stops
        // running.
        assertTrue(call("liveRoomStop", current.getInt("id")).getBoolean("ok"));
        assertEquals("idle", call("cloudStatus").getString("state"));
        assertFalse(call("getConfig").getJSONObject("capture").getBoolean("running"));
    }
}
