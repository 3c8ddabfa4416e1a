/*
 * Checks RequestController's queue and its recovery of sessions against the stub. call queues a
 * program call whose listeners append a labelled outcome to a list, and tests assert on that list,
 * and on alerts, after settle. A lost session is made by stopping the stub and starting a new one
 * on the port from the stub.port system property. A stale form session is made by overwriting the
 * tabkey.
 */
package com.evsania.hhkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsania.hhkm.app.request.RequestController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import webservice.stub.WebServiceStub;

/** RequestController sends one request at a time and recovers lost sessions. */
public class SessionTest extends AppTestSupport {

    /** The HTTP status of a form POST to the web service, sent with the app's session cookie. */
    static int postStatus(String body) throws IOException {
        // No headers or cookie are set here, so any session cookie comes from process-wide cookie
        // handling; setDoOutput(true) makes HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(Configuration.WEB_SERVICE_URL).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    /** Queues a program call; its listeners add "label ok" or "label error" to replies. */
    static void call(Context context, final List<String> replies, final String label, String action) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("params", "{\"compCode\":\"ELHS1\",\"sysId\":\"HHKM\"}");
        // A reply counts as "ok" only if its body contains "success":true, any other body records
        // "failed", and the error listener records "error".
        RequestController.getmInstance().makeStringRequest(context,
                response -> replies.add(label + (response.contains("\"success\":true") ? " ok" : " failed")),
                error -> replies.add(label + " error"), params, "test");
    }

    static MainActivity loggedIn(String user, String password) {
        MainActivity activity = startApp();
        login(activity, user, password);
        // Dismisses the dialog that login opens, so no work floor is chosen.
        latestDialog().dismiss();
        return activity;
    }

    @Test
    public void requestsGoOneAtATimeInTheirOrder() {
        MainActivity activity = loggedIn("hk01", "pass01");
        List<String> replies = new ArrayList<>();
        call(activity, replies, "floors", "HUIMD010_GetFloor");
        call(activity, replies, "envs", "HUIMD010_GetUserEnvr");
        call(activity, replies, "rooms", "HHKMD010_GetRoomStatus");
        // All three calls are still pending before settle, and their replies must come back in the
        // order they were queued.
        assertEquals(3, pendingRequests());
        settle();
        assertEquals(List.of("floors ok", "envs ok", "rooms ok"), replies);
    }

    @Test
    public void lostSessionLogsInAgainThenGetsNewFormSessionAndResends() {
        MainActivity activity = loggedIn("hk01", "pass01");
        String oldTabkey = ControllerApplication.getInstance().getTabkey();
        // After the restart, the call must log in again and open a new form session, which shows
        // as a changed tabkey.
        stub.stop();
        stub = WebServiceStub.start(Integer.getInteger("stub.port"));

        List<String> replies = new ArrayList<>();
        call(activity, replies, "envs", "HUIMD010_GetUserEnvr");
        settle();
        assertEquals(List.of("envs ok"), replies);
        assertNotEquals(oldTabkey, ControllerApplication.getInstance().getTabkey());
    }

    @Test
    public void logoutAfterLostSessionIsDroppedAndTheNextLoginWorks() {
        MainActivity activity = loggedIn("hk01", "pass01");
        stub.stop();
        stub = WebServiceStub.start(Integer.getInteger("stub.port"));
        pickDrawerItem(activity, R.id.nav_login);
        login(activity, "hk01", "pass01");
        assertEquals("hk01", ControllerApplication.getInstance().getLoginId());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void staleTabkeyGetsNewFormSessionAndResends() {
        MainActivity activity = loggedIn("hk01", "pass01");
        // A tabkey that no session matches must be replaced by a new form session, and the call is
        // then resent and succeeds.
        ControllerApplication.getInstance().setTabkey("stale");
        List<String> replies = new ArrayList<>();
        call(activity, replies, "floors", "HUIMD010_GetFloor");
        settle();
        assertEquals(List.of("floors ok"), replies);
        assertNotEquals("stale", ControllerApplication.getInstance().getTabkey());
    }

    @Test
    public void sessionThatCannotBeRecoveredDropsTheRequestAndTheQueueMovesOn() {
        MainActivity activity = loggedIn("hk01", "pass01");
        List<String> replies = new ArrayList<>();
        ControllerApplication.getInstance().setTabkey("stale");
        // The environment is replaced with one that has no carrier, so opening a form session is
        // impossible and the floors call is dropped.
        ControllerApplication.getInstance().setEnvironment(Map.of("country", "TW", "location", "TPE"));
        call(activity, replies, "floors", "HUIMD010_GetFloor"); // 421 with no carrier to open a session
        settle();

        Map<String, String> user = new HashMap<>(ControllerApplication.getInstance().getUserInfo());
        // The stored password (kept under "permission") is changed and the stub restarted, so the
        // envs call gets 440 and the automatic re-login is refused. The alert must carry the
        // server's message after the app's own text.
        user.put("permission", "changed elsewhere");
        ControllerApplication.getInstance().setUserInfo(user);
        stub.stop();
        stub = WebServiceStub.start(Integer.getInteger("stub.port"));
        call(activity, replies, "envs", "HUIMD010_GetUserEnvr"); // 440, then the re-login is refused
        settle();
        assertEquals(activity.getString(R.string.msg_login_failed) + " Wrong user id or password", alertMessage());
        // Neither dropped call reached its listeners.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void forbiddenAndNotFoundAlertAndTheQueueMovesOn() {
        MainActivity activity = loggedIn("hk03", "pass03");
        List<String> replies = new ArrayList<>();
        // hk03 is refused this HHKMD010 call. Next, an unknown action must alert "page not found",
        // and only the envs call queued after it reaches its listener.
        call(activity, replies, "rooms", "HHKMD010_GetFloor");
        settle();
        assertEquals(activity.getString(R.string.msg_no_authorization), alertMessage());
        call(activity, replies, "unknown", "HUIMD010_NoSuchAction");
        call(activity, replies, "envs", "HUIMD010_GetUserEnvr");
        settle();
        assertEquals(activity.getString(R.string.msg_page_not_found), alertMessage());
        assertEquals(List.of("envs ok"), replies);
    }

    @Test
    public void noConnectionAlertsAndDropsTheRequest() {
        MainActivity activity = loggedIn("hk01", "pass01");
        // Running with the stub stopped must alert "no internet connection" and drop the call.
        stub.stop();
        try {
            List<String> replies = new ArrayList<>();
            call(activity, replies, "floors", "HUIMD010_GetFloor");
            settle();
            assertEquals(activity.getString(R.string.msg_no_internet_connection), alertMessage());
            assertTrue(replies.isEmpty());
        } finally {
            // Restarted in finally, so later tests find the stub even if an assertion fails.
            stub = WebServiceStub.start(Integer.getInteger("stub.port"));
        }
    }
}
