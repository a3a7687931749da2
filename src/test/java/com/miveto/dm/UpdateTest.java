/*
 * Covers the update check, the APK download and the hand-off to the package installer. The check
 * runs in the background: checkUpdate answers at once and updateStatus is polled until a final
 * state. Installing depends on the package-install permission, and when it is missing the install
 * waits until the activity resumes. The downloaded file is served through ApkFileProvider, and the
 * test reads it back through that URI.
 */
package com.miveto.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends AppHarness {

    /**
     * Polls updateStatus until its state is downloaded, latest or error and returns that last
     * status; the one-element array lets the lambda hand the status out.
     */
    private JSONObject checkAndWait() throws Exception {
        assertTrue(call("checkUpdate").getBoolean("checking"));
        JSONObject[] status = new JSONObject[1];
        waitFor("the update check", () -> {
            // The polling lambda cannot throw checked exceptions, so failures are rethrown as
            // AssertionError.
            try { status[0] = call("updateStatus"); } catch (Exception e) { throw new AssertionError(e); }
            return status[0].optString("state").matches("downloaded|latest|error");
        });
        return status[0];
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        startSignedUp("nina");
        // The server publishes version code 2, newer than the app's own 1, so the check downloads
        // it.
        service.publishVersion(2, "0.2.0", "修复若干问题");
        JSONObject status = checkAndWait();
        assertEquals("downloaded", status.getString("state"));
        assertTrue(status.getBoolean("ready"));
        assertEquals("0.2.0", status.getString("versionName"));

        // Not yet allowed to install packages: the settings page opens and the install waits.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        call("applyUpdate");
        pump();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming the activity is what retries the pending install once the
        // permission is allowed.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install URI points at update-2.apk under the provider authority and carries a read
        // grant, so the installer can open it.
        assertEquals("content://" + ApkFileProvider.AUTHORITY + "/update-2.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The provider is registered so the URI resolves; its bytes must equal the served APK and
        // its type must be the package-archive MIME type.
        Robolectric.setupContentProvider(ApkFileProvider.class, ApkFileProvider.AUTHORITY);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
        }
        assertArrayEquals(service.apkBytes(), bytes.toByteArray());
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(install.getData()));
    }

    @Test
    public void anEqualVersionIsUpToDateAndAMissingServerIsAnError() throws Exception {
        startSignedUp("omar");
        // Version code 1 equals the installed one, so the state is latest and applyUpdate starts
        // nothing.
        service.publishVersion(1, "0.1.0", "");
        assertEquals("latest", checkAndWait().getString("state"));
        call("applyUpdate");
        pump();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An empty apiBase leaves no server to ask, so the check ends in error with ok false.
        call("setConfig", new JSONObject().put("account", new JSONObject().put("apiBase", "")));
        JSONObject error = checkAndWait();
        assertEquals("error", error.getString("state"));
        assertFalse(error.getBoolean("ok"));
    }
}
