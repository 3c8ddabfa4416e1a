package com.evsania.hhkm.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.evsania.hhkm.app.request.SingletonRequestQueue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTestSupport {
    private final File apk = new File(Environment.getExternalStorageDirectory(), "housekeeping_pa.apk");

    @Test
    public void newerVersionAsksThenDownloadsAndStartsTheInstaller() throws Exception {
        stub.setVersion(10, "1.0.10");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startApp();
        waitFor(() -> volleyRequests().isEmpty());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(alertMessage().endsWith(" 1.0.10"));
        MainActivity activity = startApp(); // recreated with the notice open, as by a rotation: asks again
        waitFor(() -> volleyRequests().isEmpty());
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/housekeeping_pa.apk")), Files.readAllBytes(apk.toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void yesWithoutStoragePermissionRequestsItAndDownloadsNothing() {
        stub.setVersion(10, "1.0.10");
        MainActivity activity = startApp();
        waitFor(() -> latestAlert() != null);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> volleyRequests().isEmpty());
        assertEquals(Configuration.REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(apk.exists());
    }

    @Test
    public void sameVersionAsksNothing() {
        stub.setVersion(9, "1.0.9");
        startApp();
        waitFor(() -> volleyRequests().isEmpty());
        assertNull(latestAlert());
    }

    /** Volley's requests not yet delivered, the version check's and the download's included. */
    private static Set<?> volleyRequests() {
        try {
            Object queue = get(SingletonRequestQueue.class,
                    SingletonRequestQueue.getInstance(RuntimeEnvironment.getApplication()), "mRequestQueue");
            return (Set<?>) get(RequestQueue.class, queue, "mCurrentRequests");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
