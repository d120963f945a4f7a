/*
 * Drives the app through the AppDriver, from sign-up or a bare start, and checks the background
 * work it sets off. That work covers the daily reminder alarm and its quote notification, pushes
 * by type, the friend request list and its content provider, socket presence as the network
 * changes, the call client's periodic restart, and start-up crash reporting and analytics hits.
 * Results are read from the driver's servers, the notification manager, the alarm manager shadow,
 * the provider and the current screen. Small helpers turn these into plain values or poll for a
 * state reached on another thread. The driver belongs to the test instance and is stopped after
 * every test.
 */
package com.talbeVel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.db.FriendRequestContract;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.services.OnlineStatusCallService;
import com.sinch.android.rtc.sample.calling.SinchClientService;
import com.talbeVel.start.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import io.fabric.sdk.android.Fabric;
import standin.server.WebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Background work: daily reminder, push messages, friend requests, online status and call client, start-up. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static final String PHONE = "7700900123";
    /**
     * One driver per test instance; quiet is set in the instance initializer, so it already holds
     * when any test method starts.
     */
    private final AppDriver d = new AppDriver();
    { d.quiet = true; }

    @After
    public void stop() {
        // Runs after every test, passed or failed, so the driver is stopped even when an assertion
        // throws.
        d.stop();
    }

    private void steps(String... lines) {
        // Runs the script lines in order, each as one driver step such as a tap, back or alarm.
        for (String s : lines) d.step(s);
    }

    /** Texts of the notifications posted, by id. */
    private Map<Integer, String> notes() {
        // A TreeMap keeps the ids sorted, so a failing assertion prints the notifications in a
        // stable order.
        Map<Integer, String> m = new TreeMap<>();
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a missing text into "null" rather than throwing, so a notification
        // without text still appears in the map.
        for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications())
            m.put(s.getId(), String.valueOf(s.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        return m;
    }

    /** The day's quote in the default time zone, as the reminder should show it. */
    private String quote() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes the array from 0: on a
        // Wednesday, 4 - 1 = 3 picks the fourth quote. The calendar uses the current default zone,
        // which some tests change.
        return d.app.getResources().getStringArray(R.array.quotes_array)[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** The phone numbers listed on the friend request screen. */
    private List<String> rows() {
        // Reads the rows through the adapter rather than the visible children, so rows off screen
        // are still counted.
        Adapter a = ((ListView) d.current().findViewById(R.id.list)).getAdapter();
        List<String> out = new ArrayList<>();
        // Each row view is built fresh, with no recycled view and no parent, and its name field
        // holds the listed text.
        for (int i = 0; i < a.getCount(); i++)
            out.add(((TextView) a.getView(i, null, null).findViewById(R.id.name)).getText().toString());
        return out;
    }

    private WebService.FriendRequest request(String fromId) {
        // The first server-side request from that sender, or null when there is none.
        for (WebService.FriendRequest f : d.servers.web.friendRequests) if (f.fromId.equals(fromId)) return f;
        return null;
    }

    private void awaitOnline(String client, boolean on) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, because connect and disconnect happen on other threads.
        // The assertion after the loop reports the final state if it never matched.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && d.servers.socket.online().contains(client) != on; ) Thread.sleep(20);
        assertEquals(client + " online", on, d.servers.socket.online().contains(client));
    }

    private static boolean alive(String thread) {
        // Searches thread names across the whole JVM, so a service's worker thread is found by its
        // name alone.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    // ---------------------------------------------------------------- each feature, from the app's start

    @Test
    public void dailyReminderPostsTheDaysQuoteWhenSwitchedOn() {
        d.signUpToHome(PHONE);
        // Sign-up has scheduled the reminder; peek reads the earliest alarm without removing it.
        ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.triggerAtTime);
        // Formats the trigger as hh:mm:ss in the default zone plus the repeat interval, so the
        // time of day and the daily repeat are checked in one string.
        assertEquals("daily at 10:00", "10:00:00 " + AlarmManager.INTERVAL_DAY, String.format("%tT %d", at, a.interval));
        // The trigger must fall within the next day, with one minute of slack back for a trigger
        // computed just before now.
        assertTrue("the next 10:00", at.getTimeInMillis() > System.currentTimeMillis() - 60000
                && at.getTimeInMillis() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        d.step("alarm");
        // The alarm fires while the reminder setting is still off.
        assertTrue("reminder off: nothing posted", notes().isEmpty());
        // Switches the reminder on in the notification settings, then goes back to home.
        steps("tap home_settings_btn", "tap notification_settings", "tap reminder_notiimage", "back", "back");
        // The quote is read before and after the alarm, so a run that crosses midnight accepts
        // either day's quote.
        String before = quote();
        d.step("alarm");
        String text = notes().get(1);
        assertTrue(text, before.equals(text) || quote().equals(text));
        // After the reminder fires, the current activity is still the call screen.
        assertEquals("MakeCallActivity", d.current().getClass().getSimpleName());
        TimeZone was = TimeZone.getDefault();
        try { // the app opens on two other days (26 hours apart by zone): still one daily alarm
            for (String tz : new String[] {"Pacific/Kiritimati", "Etc/GMT+12"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(tz));
                // Opening from the splash screen in each zone must not add a second alarm; the
                // count is checked after the original zone is restored.
                d.step("open SplashScreen");
            }
        } finally {
            // Restored in finally, so a failing step does not leave later tests running in a
            // changed zone.
            TimeZone.setDefault(was);
        }
        assertEquals(1, shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void getStartedRegistersForPushAndPushesNotify() throws Exception {
        d.signUpToHome(PHONE);
        // The stored push registration key must be non-empty and equal the device token the server
        // holds; the server keys users by the number with the +44 prefix.
        String key = d.pref("registeration_key");
        assertFalse(key.isEmpty());
        assertEquals("the key is sent as the device token", key, d.servers.web.userByPhone("+44" + PHONE).deviceToken);
        d.step("push pushType=1 message=\"Your coins are waiting\"");
        assertEquals("Your coins are waiting", notes().get(12111));
        // Waits up to 2 s, polling every 20 ms, for the registration service's worker thread to
        // end.
        for (long end = System.currentTimeMillis() + 2000; alive("IntentService[PushRegisterService]") && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertFalse("the registration's worker thread ends with it", alive("IntentService[PushRegisterService]"));
    }

    @Test
    public void friendRequestsAreListedAcceptedAndRejected() {
        d.signUpToHome(PHONE);
        // The signed-up user's server id, checked later as the target of the rejected request.
        String me = d.servers.web.userByPhone("+44" + PHONE).id;
        Intent reply = new Intent("com.ram.CUSTOM_BROADCAST");
        // Receivers for the reply broadcast are counted before the screen opens; after leaving the
        // screen the count must return to this value.
        int receivers = shadowOf(d.app).getReceiversForIntent(reply).size();
        // Two other users favourite this one, which creates two pending requests, and then the
        // list screen opens.
        steps("favourite client2", "favourite client3", "open FriendRequestScreen");
        assertEquals(Arrays.asList("+12025550102", "+33199000103"), rows());
        // Accept acts on the first row: the server marks that request accepted, adds its sender to
        // this user's favourites, and the row leaves the list.
        d.step("tap acceptBtn");
        assertEquals("accepted", request("2").state);
        assertTrue(d.servers.web.userByPhone("+44" + PHONE).favourites.contains("client2"));
        assertEquals(Collections.singletonList("+33199000103"), rows());
        // Rejecting the remaining row marks it rejected on the server and leaves the list empty
        // with the empty text shown.
        d.step("tap rejectBtn");
        assertEquals("rejected", request("3").state);
        assertEquals(me, request("3").toId);
        assertTrue(rows().isEmpty());
        assertTrue(d.find("emptyText", false).isShown());
        assertEquals("No pending friend requests.", d.text("emptyText"));
        d.step("back");
        assertEquals("closed: its receiver is gone", receivers, shadowOf(d.app).getReceiversForIntent(reply).size());
    }

    @Test
    public void networkChangesSetOnlineStatusAndTheCallClientIsKeptUp() throws Exception {
        d.signUpToHome(PHONE);
        // The socket server identifies this user by the stored client name.
        String me = d.pref("client_name");
        assertFalse(d.servers.socket.online().contains(me));
        // Network events start or stop the online status service, which holds the socket
        // connection.
        d.step("network on");
        awaitOnline(me, true);
        d.step("network off");
        awaitOnline(me, false);
        // Two on events in a row must still end with the user online.
        steps("network on", "network on"); // a running one is stopped first
        awaitOnline(me, true);
        d.step("network off");
        awaitOnline(me, false);
        d.step("network on");
        awaitOnline(me, true);
        // The service is stopped directly while the network is up; the socket must drop, and the 1
        // s sleep gives any reconnect time to show.
        d.app.stopService(new Intent(d.app, OnlineStatusCallService.class)); // stopped while the network is up
        d.settle();
        awaitOnline(me, false);
        Thread.sleep(1000);
        assertFalse("its socket does not connect again", d.servers.socket.online().contains(me));

        // Ends the application's call client so the periodic check can be seen to restart it.
        SinchClientService calls = IUVApplication.getInstance().getSinchClientService();
        assertTrue(calls.isStarted());
        calls.getSinchClient().terminate();
        assertFalse(calls.isStarted());
        // Advancing the main looper's clock by 10 minutes runs the scheduled check, and settle
        // drains the work it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        d.settle();
        assertTrue("restarted", calls.isStarted());
        // The restarted client uses the stored client name as its local user id.
        assertEquals(me, calls.getSinchClient().getLocalUserId());
        calls.getSinchClient().terminate();
        // Replaces the app's client field with one whose first start throws and whose later starts
        // delegate to the real start.
        ReflectionHelpers.setField(IUVApplication.getInstance(), "mSinchClient", new SinchClientService() {
            boolean failed;
            @Override public void start(Context c, String user) {
                if (!failed) { failed = true; throw new IllegalStateException("start failed once"); }
                super.start(c, user);
            }
        });
        // The first idle runs the check whose start fails; the second idle must run the check
        // again, so a throwing start must not end the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // the check's start fails
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        d.settle();
        assertTrue("the check goes on after a failed start", IUVApplication.getInstance().getSinchClientService().isStarted());
    }

    @Test
    public void startUpStartsCrashReportingAndScreensSendAnalytics() {
        // The hit count is taken before sign-up, so only the hits from this test are read.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        int from = ga.getHits().size();
        d.signUpToHome(PHONE);
        // Start-up must have registered the crash reporting kit with Fabric.
        assertNotNull(Fabric.getKit(Crashlytics.class));
        steps("tap home_settings_btn", "tap notification_settings", "tap switch_iv");
        List<String> got = new ArrayList<>();
        // Each hit is reduced to its screen name (&cd) and event category (&ec), joined by a
        // slash.
        for (Map<String, String> h : ga.getHits().subList(from, ga.getHits().size())) got.add(h.get("&cd") + "/" + h.get("&ec"));
        // containsAll ignores order and extra hits; the expected strings must match the app's
        // texts exactly.
        assertTrue(got.toString(), got.containsAll(Arrays.asList("Splash Screen/Application Start", "Lanuage Screen/Language",
                "Sentiment Screen/Sentiment", "Time slot Screen/Time slot", "Notification settings Screen/I am Available")));
    }

    // ---------------------------------------------------------------- the rules these features rest on

    @Test
    public void reminderQuoteFollowsTheWeekday() {
        // Starts the app without sign-up and sets the isAwake preference directly, instead of
        // going through settings.
        d.start();
        d.app.getSharedPreferences("iuv_prefs", Context.MODE_PRIVATE).edit().putBoolean("isAwake", true).commit();
        TimeZone was = TimeZone.getDefault();
        try { // 26 hours apart: always two different weekdays
            for (String tz : new String[] {"Pacific/Kiritimati", "Etc/GMT+12"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(tz));
                String before = quote();
                d.step("alarm");
                String text = notes().get(1);
                // In each zone, the notification with id 1 must show that zone's quote for the
                // day, read before or after the alarm.
                assertTrue(tz + ": " + text, before.equals(text) || quote().equals(text));
            }
        } finally {
            TimeZone.setDefault(was);
        }
    }

    @Test
    public void pushTypesBranch() {
        // Only the servers are started; the pushes are delivered without sign-up.
        d.startServers();
        steps("push pushType=2 message=Two", "push message=None");
        // Type 2 and a push with no type post no notification.
        assertTrue("unknown or missing type: nothing", notes().isEmpty());
        d.step("push pushType=1 message=One");
        d.step("push pushType=4 message=Four");
        // Type 4 posts under the same id, 12111, as type 1, so only one notification remains and
        // it holds the later text.
        assertEquals("type 4 replaces type 1's notification", Collections.singletonMap(12111, "Four"), notes());
        d.step("push pushType=3 senderId=7 receiverId=2 number=Leo message=\"Leo wants to add you\"");
        assertEquals("Leo wants to add you", notes().get(12112));
        // try-with-resources closes the cursor. Only the type 3 push writes a provider row; the
        // earlier pushes added none.
        try (Cursor c = d.app.getContentResolver().query(FriendRequestContract.FRND_REQ_CONTENT_URI, null, null, null, null)) {
            assertEquals("only type 3 stores a request", 1, c.getCount());
            c.moveToFirst();
            StringBuilder row = new StringBuilder();
            // Each of the four columns is followed by a space, so the expected string ends with a
            // space.
            for (String col : new String[] {"sender_id", "receiver_id", "number", "status"}) row.append(c.getString(c.getColumnIndexOrThrow(col))).append(' ');
            assertEquals("7 2 Leo pending ", row.toString());
        }
    }

    @Test
    public void oneNetworkServiceSendsEachRequestOnlyItsOwnFields() throws Exception {
        d.startServers();
        // One service instance is built and created, and both commands go to it, with start ids 1
        // and 2.
        ServiceController<NetworkHandlerService> sc = Robolectric.buildService(NetworkHandlerService.class).create();
        String[][] maps = {{"reasonForUnsuccessful", "CALLERHANGUP", "successfulCall", "1", "avgTime", "40"}, {"reasonForUnsuccessful", "TIMEOUT"}};
        for (int i = 0; i < maps.length; i++) { // both queued to the one running service, as Android does
            HashMap<String, String> map = new HashMap<>();
            // The strings are taken in pairs: even index as the key, the next string as its value.
            for (int k = 0; k < maps[i].length; k += 2) map.put(maps[i][k], maps[i][k + 1]);
            sc.withIntent(new Intent().putExtra("methodName", "call-status").putExtra("map", map)).startCommand(0, i + 1);
        }
        List<Map<String, String>> calls = d.servers.web.calls;
        // Requests are sent off the main thread, so the test waits up to 5 s for both to reach the
        // server.
        for (long end = System.currentTimeMillis() + 5000; calls.size() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(2, calls.size());
        assertEquals("TIMEOUT", calls.get(1).get("reasonForUnsuccessful"));
        // The second map has only a reason; if the first map's fields were carried over, avgTime
        // would show up here.
        assertNull("the first request's fields are not sent again", calls.get(1).get("avgTime"));
    }

    @Test
    public void friendRequestScreenListsPendingRowsAndFollowsTheProvider() {
        d.startServers();
        ContentResolver cr = d.app.getContentResolver();
        // Each row is receiver, status and number; the accepted row must not be listed.
        String[][] rows = {{"2", "pending", "Leo"}, {"3", "accepted", "Chloe"}, {"4", "pending", "Sean"}};
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("sender_id", "7");
            v.put("receiver_id", r[0]);
            v.put("status", r[1]);
            v.put("number", r[2]);
            cr.insert(FriendRequestContract.FRND_REQ_CONTENT_URI, v);
        }
        d.step("open FriendRequestScreen");
        // Only the pending rows are listed, by their number column.
        assertEquals(Arrays.asList("Leo", "Sean"), rows());
        // Deleting through the resolver changes the provider, and after settle the screen shows
        // the reloaded list.
        cr.delete(FriendRequestContract.FRND_REQ_CONTENT_URI, "receiver_id = ?", new String[] {"2"});
        d.settle();
        assertEquals("the list reloads on a change", Collections.singletonList("Sean"), rows());
        cr.delete(FriendRequestContract.FRND_REQ_CONTENT_URI, "receiver_id = ?", new String[] {"4"});
        d.settle();
        assertTrue(rows().isEmpty());
        // With no rows left, the empty text is shown.
        assertTrue(d.find("emptyText", false).isShown());
    }
}
