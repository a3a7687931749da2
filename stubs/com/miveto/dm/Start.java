/*
 * The README's start: the app in its host with the stand-in service. Robolectric builds
 * MainActivity through create/start/resume, the app is pointed at the stand-in through its own
 * calls, and what the page was given is printed. Run: mvn -q test -Dtest=Start
 */

package com.miveto.dm;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class Start extends AppHarness {

    @Test
    public void run() throws Exception {
        // The stand-in service is shut down after the run, with the app's host.
        service = new StandInService();
        service.start();
        start();
        print("page loaded", shadowOf(page).getLastLoadedUrl());
        print("getBranding", call("getBranding"));
        print("accountRegister", signUp(service, "demo", "demo-password"));
        print("accountStatus", call("accountStatus"));
        print("liveRoomCreate", call("liveRoomCreate", new JSONObject().put("name", "演示直播位")));
        print("cloudStart", call("cloudStart", new JSONObject()));
        waitFor("the cloud connection", () -> events("cloud-state").stream().anyMatch(s -> s.contains("\"connected\"")));
        print("cloudStatus", call("cloudStatus"));
        print("cloudStop", call("cloudStop"));
    }

    private static void print(String what, Object answer) {
        System.out.println(what + ": " + answer);
    }
}
