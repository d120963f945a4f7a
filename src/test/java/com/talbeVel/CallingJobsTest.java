/*
 * Signs a new user up to the call screen against the driver's servers, which each test seeds
 * first, and then checks calling end to end. It covers random calls ringing users in turn, the
 * speaker, mute, coin offer and extension, reports and blocking, the favourites menu, incoming
 * calls, the users map, offline use and server errors. It also checks the rules for free time,
 * daily free calls, unanswered calls and credits. Results are read from screen texts, toasts and
 * dialogs through the driver, and from the server's user record, call-status list and reports. The
 * main looper runs in paused mode, so queued main-thread work runs only when idled. until() steps
 * one second at a time and measures real seconds for timers that run on the wall clock, and native
 * graphics lets the map test read marker pixels.
 */
package com.talbeVel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.talbeVel.start.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.server.User;
import standin.server.WebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Calling (random call, in-call controls, report, favourites, incoming call, map) and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallingJobsTest {
    private final AppDriver d = new AppDriver();
    /**
     * Set by home() before sign-up; tests read the server's state through it.
     */
    private WebService web;

    @After
    public void stop() {
        d.stop();
    }

    /** A new user from the app's icon to home, the server set up first. */
    private void home(Consumer<WebService> setup) {
        // Servers start and the setup runs before sign-up, so the seeded settings are in place
        // when the app first reaches the server.
        d.quiet = true;
        d.startServers();
        web = d.servers.web;
        setup.accept(web);
        d.signUpToHome("7700900123");
        // Every test that calls this begins on the call screen.
        assertEquals("MakeCallActivity", screen());
    }

    /** Seeded users who are not available for calls (client1 never answers: leaving it out spares its 30 s). */
    private static Consumer<WebService> away(String... clients) {
        // Returns a setup that marks each named seeded user unavailable; it combines with other
        // setups through andThen.
        return w -> { for (String c : clients) w.userByClient(c).available = false; };
    }

    /**
     * The server keys users by the full number with the +44 prefix.
     */
    private User me() { return web.userByPhone("+447700900123"); }

    /**
     * Null when no activity is current, as after backing out of the app.
     */
    private String screen() { return d.current() == null ? null : d.current().getClass().getSimpleName(); }

    private String status() { return d.text("home_text_connecting_status"); }

    private boolean shows(String id) { return d.find(id, false) != null; }

    /**
     * Null when no dialog is showing; otherwise the trimmed text of its message view.
     */
    private String dialog() { return d.dialog() == null ? null : d.text("message").trim(); }

    /** The last call-status the server got with this reason. */
    private Map<String, String> callStatus(String reason) {
        Map<String, String> got = null;
        // Keeps overwriting, so the last match wins; it fails with the whole list when nothing
        // matched.
        for (Map<String, String> c : web.calls) if (reason.equals(c.get("reasonForUnsuccessful"))) got = c;
        assertNotNull("no call-status " + reason + " in " + web.calls, got);
        return got;
    }

    /** Waits (app clock, and real time while a call's wall-clock timers run) until done; returns the real seconds. */
    private double until(BooleanSupplier done, int seconds) {
        long t0 = System.currentTimeMillis();
        // Each pass waits one app second and stops early once done; the assertion after the loop
        // fails if the limit ran out. The result is real elapsed time, so a caller can check that
        // a wall-clock timer ran: s > 50 for an offer due a minute before two free minutes end.
        for (int s = 0; s < seconds && !done.getAsBoolean(); s++) d.waitFor(1);
        assertTrue("not within " + seconds + " s", done.getAsBoolean());
        return (System.currentTimeMillis() - t0) / 1000.0;
    }

    /** The call (or next-user) button to a connected call with the first available user. */
    private void connect() { connect("home_initiatecall_btn"); }

    private void connect(String button) {
        d.step("tap " + button);
        // Allows up to 40 s for the disconnect button, which covers one callee's 30 s without an
        // answer plus the next callee's ring.
        until(() -> shows("home_image_ongoingcall_disconnect_btn"), 40);
        assertEquals("You are connected. Enjoy the talk!", status());
    }

    private void favourites(String name, String action) {
        // Opens the favourites list from home, taps the user by name, then taps the menu entry.
        d.step("tap home_like_btn");
        d.step("tap \"" + name + "\"");
        d.step("tap \"" + action + "\"");
    }

    @Test
    public void randomCallRingsTheListInTurnAndReportsTheCall() {
        // Seven free calls a day, so the toasts count down from 7 to 6.
        home(w -> w.callsPerDay = 7);
        // The button is clicked directly, without settling, so the searching status is read before
        // any queued work runs.
        d.find("home_initiatecall_btn", false).performClick();
        assertEquals("Searching available user...", status());
        // Settling runs the search; the toast reports the free calls left and the callee starts
        // ringing.
        d.settle();
        assertEquals("Free calls left today: 7", d.toast());
        assertEquals("Ringing…", status());
        assertEquals("", d.text("home_text_other_user_name")); // a random callee stays unnamed
        // The server records client1, first in the list, as in a call with this user.
        assertEquals("client1", me().inCallWith);
        d.step("wait 31"); // client1 never answers: the next in the list, client2, rings and answers in 2 s
        assertEquals("client2", me().inCallWith);
        d.step("wait 3");
        assertEquals("You are connected. Enjoy the talk!", status());
        String t = d.text("home_chronometer_timer");
        d.step("wait 2");
        // The chronometer text changes over two seconds, so the call timer is running.
        assertNotEquals(t, d.text("home_chronometer_timer"));
        d.step("tap home_image_ongoingcall_disconnect_btn");
        assertEquals("Call disconnected.", d.toast());
        assertTrue(shows("home_image_call_nextuser_btn"));
        // Hanging up sends a CANCEL call-status that names the callee, marks the call successful
        // and gives the connection type as mobile.
        Map<String, String> c = callStatus("CANCEL");
        assertEquals("client2", c.get("toNumber"));
        assertEquals("1", c.get("successfulCall"));
        assertEquals("MOBILE", c.get("internetType"));
        assertNull(me().inCallWith);
        // The next-user button starts another random call, which uses a second free call and rings
        // client1 again.
        d.step("tap home_image_call_nextuser_btn");
        assertEquals("Free calls left today: 6", d.toast());
        assertEquals("client1", me().inCallWith);
    }

    @Test
    public void inCallControlsSpeakerMuteBuyCoinsAndExtend() {
        // With client1 away, client2 answers; the call has two free minutes, 50 starting credits
        // and a cost of 30 per extension.
        home(away("client1").andThen(w -> { w.freeMinutes = 2; w.startingCredits = 50; w.costPerCall = 30; }));
        connect();
        AudioManager audio = (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
        d.step("tap home_image_ongoingcall_speaker_btn");
        // The speaker tap sets both the audio route and the button's selected state, and a second
        // tap clears both.
        assertTrue(audio.isSpeakerphoneOn() && d.find("home_image_ongoingcall_speaker_btn", false).isSelected());
        d.step("tap home_image_ongoingcall_speaker_btn");
        assertFalse(audio.isSpeakerphoneOn() || d.find("home_image_ongoingcall_speaker_btn", false).isSelected());
        d.step("tap home_image_ongoingcall_mic_btn");
        // The mic button toggles the microphone mute in the same way.
        assertTrue(audio.isMicrophoneMute());
        d.step("tap home_image_ongoingcall_mic_btn");
        assertFalse(audio.isMicrophoneMute());
        // credits under 100: a minute before the free time ends the app offers coins
        double s = until(() -> d.dialog() != null, 75);
        // More than 50 real seconds must pass, which places the offer near one minute before the
        // two free minutes end.
        assertTrue("offered after " + s + " s", s > 50);
        assertEquals("Your call time is running out. Buy coins now to keep talking?", dialog());
        d.step("tap \"Ok\"");
        assertEquals("Error is occured in purchasing.", dialog()); // the store answers unpaid
        d.step("tap \"OK\"");
        // Extending takes 30 of the 50 credits, leaving 20.
        d.step("tap home_extend_call_btn");
        assertEquals(20, me().credits);
        assertEquals("Your call has been extended.", d.toast());
        d.step("tap home_image_ongoingcall_disconnect_btn");
        connect("home_image_call_nextuser_btn");
        // With 20 credits, below the cost of 30, extend opens the screen with one_language_title
        // and no credits are taken.
        d.step("tap home_extend_call_btn"); // 20 coins, a minute costs 30
        assertTrue(shows("one_language_title"));
        assertEquals(20, me().credits);
    }

    @Test
    public void reportAfterACallNeedsAReason() {
        home(away("client1"));
        connect();
        d.step("tap home_image_ongoingcall_disconnect_btn");
        // The report button first asks for confirmation.
        d.step("tap home_image_report_spam_btn");
        assertEquals("Are you sure, you want to block this user?", dialog());
        d.step("tap \"Ok\"");
        // An empty reason is refused with a toast, and no report reaches the server.
        d.step("tap send_btn");
        assertEquals("Please write something.", d.toast());
        assertTrue(web.reports.isEmpty());
        d.step("type et_write_spamreport Rude words");
        d.step("tap send_btn");
        assertEquals("Leo is reported and blocked", d.toast());
        // The report names the callee, client2, with the typed reason, and the callee is also
        // blocked.
        assertEquals("client2 Rude words", web.reports.get(0).to + " " + web.reports.get(0).reason);
        assertTrue(me().blocked.contains("client2"));
    }

    @Test
    public void favouritesListCallBlockReportDelete() {
        home(away("client1"));
        connect();
        d.step("tap home_image_ongoingcall_disconnect_btn");
        // Liking the last callee adds client2 to the favourites on the server.
        d.step("tap home_like_red_btn");
        assertTrue(me().favourites.contains("client2"));
        // Calling a favourite returns to the call screen with the callee's name shown, which a
        // random call leaves empty.
        favourites("Leo", "Call");
        assertEquals("MakeCallActivity", screen());
        assertEquals("Leo", d.text("home_text_other_user_name"));
        d.step("wait 3");
        assertEquals("You are connected. Enjoy the talk!", status());
        d.step("tap home_image_ongoingcall_disconnect_btn");
        // A call to a favourite sends its status with isFav set to 1.
        assertEquals("1", callStatus("CANCEL").get("isFav"));
        assertEquals(90, me().credits); // a minute started: 10 coins
        favourites("Leo", "Block");
        d.step("tap \"Ok\"");
        assertEquals("User blocked", d.toast());
        assertTrue(me().blocked.contains("client2"));
        d.step("tap \"Leo\"");
        // A blocked user's menu has no Call entry and offers Unblock instead.
        assertNull(d.find("Call", true)); // the blocked user's menu
        d.step("tap \"Unblock\"");
        assertFalse(me().blocked.contains("client2"));
        // Report from the menu also needs the confirmation and a reason, and it blocks the user
        // again.
        d.step("tap \"Report\"");
        d.step("tap \"Ok\"");
        d.step("type et_write_spamreport Spam");
        d.step("tap send_btn");
        assertEquals("Leo is reported and blocked", d.toast());
        assertEquals("client2 Spam", web.reports.get(0).to + " " + web.reports.get(0).reason);
        d.step("tap \"Leo\"");
        // Delete, once confirmed, removes the user from the list and from the server's favourites.
        d.step("tap \"Delete\"");
        d.step("tap \"Ok\"");
        assertEquals("User deleted", d.toast());
        assertNull(d.find("Leo", true));
        assertTrue(me().favourites.isEmpty());
    }

    @Test
    public void incomingCallIsAnsweredAndHomeResetsWhenTheCallerHangsUp() {
        home(w -> { });
        // The driver places a call from client3 to this user; it is answered and becomes
        // established.
        d.step("call client3");
        assertEquals(com.sinch.android.rtc.calling.CallState.ESTABLISHED,
                com.sinch.android.rtc.sample.calling.CurrentCall.currentCall.getState());
        d.step("hangup");
        // The caller hanging up is sent as CALLERHANGUP, and home shows its idle buttons again.
        assertEquals("CALLERHANGUP", web.calls.get(web.calls.size() - 1).get("reasonForUnsuccessful"));
        assertTrue(shows("home_initiatecall_btn") && shows("home_settings_btn"));
    }

    @Test
    public void mapShowsUsersPerCountry() {
        home(w -> { });
        d.step("tap home_map_btn");
        assertEquals("IUVMapActivity", screen());
        d.step("tap \"Marker 4\""); // countries in order: AU, CA, FR, GB, IE, US
        assertEquals("United Kingdom", d.text("map_countryname"));
        assertEquals("Active Users - 2", d.text("map_activeuser"));
        assertEquals("Total Users - 2", d.text("map_totaluser"));
        // Reads the marker's icon bitmap, which native graphics mode draws with real pixels.
        Bitmap icon = ((BitmapDrawable) ((ImageView) d.find("Marker 4", true)).getDrawable()).getBitmap();
        int white = 0; // the count, white on the badge
        for (int x = icon.getWidth() / 4; x < icon.getWidth() * 3 / 4; x++)
            for (int y = icon.getHeight() / 4; y < icon.getHeight() * 3 / 4; y++) if (icon.getPixel(x, y) == Color.WHITE) white++;
        // More than three pure white pixels in the central half of the icon means the count is
        // drawn on the badge.
        assertTrue(white > 3);
        // Six markers, one per country in the list above, and no seventh.
        assertNotNull(d.find("Marker 6", true));
        assertNull(d.find("Marker 7", true));
    }

    @Test
    public void offlineHomeAndCallButtonSayNoConnection() {
        home(w -> { });
        // With no network, the call button only shows the no-connection toast and no call starts
        // on the server.
        d.step("network off");
        d.step("tap home_initiatecall_btn");
        assertEquals("No internet connection. Please check your network and try again.", d.toast());
        assertTrue(shows("home_initiatecall_btn"));
        assertNull(me().inCallWith);
        d.step("network on");
        d.step("tap home_initiatecall_btn");
        // Once the network is back a call starts; with no per-day setting, the toast shows 10.
        assertEquals("Free calls left today: 10", d.toast());
        // Ends the ringing call at once from the initiated-call button.
        d.step("tap home_image_initiatedcall_disconnect_btn");
        d.step("back"); // leave the app, go offline, open it again
        d.step("network off");
        // Reopened offline, the app still reaches the call screen after a 4 s wait and shows the
        // toast; the call button then opens no dialog, and settings still opens.
        d.launch();
        d.step("wait 4");
        assertEquals("MakeCallActivity", screen());
        assertEquals("No internet connection. Please check your network and try again.", d.toast());
        d.step("tap home_initiatecall_btn");
        assertNull(dialog());
        d.step("tap home_settings_btn");
        assertEquals("Settings", screen());
    }

    @Test
    public void aFavouriteChosenBeforeTheMicIsAllowedIsCalledAndItsTimersEndWithTheCall() {
        home(w -> w.freeMinutes = 1);
        me().favourites.add("client2");
        // Record audio is denied, so choosing Call first asks for the permission, and Allow then
        // places the call to the chosen favourite.
        shadowOf(d.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        favourites("Leo", "Call");
        d.step("tap \"Allow\"");
        assertEquals("client2", me().inCallWith);
        assertEquals("Leo", d.text("home_text_other_user_name"));
        d.step("wait 3");
        d.step("hangup");
        // The list is cleared after the hang-up and the wait runs past the single free minute, so
        // any status sent now would come from a timer of the ended call.
        web.calls.clear();
        d.step("wait 62"); // past the free minute: no timer of the ended call fires
        assertTrue(web.calls.isEmpty());
        assertTrue(shows("home_initiatecall_btn"));
    }

    @Test
    public void serverErrorsEndTheCallOnceAndHomeWithoutAClientNameCloses() {
        home(w -> { });
        // Stops the web server so every request fails.
        web.stop();
        int toasts = ShadowToast.shownToastCount();
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Thread cut = new Thread(() -> { // ends a loop of errors (the connection goes) so that the case can fail
            try { Thread.sleep(10000); shadowOf(cm).setActiveNetworkInfo(null); } catch (InterruptedException e) { }
        });
        // The thread drops the network after 10 s if errors keep looping; interrupting it after
        // the step stops it from acting later.
        cut.start();
        d.step("tap home_initiatecall_btn");
        cut.interrupt();
        assertTrue(ShadowToast.shownToastCount() - toasts < 5); // call, error, its call-status's error
        assertEquals("Server not reachable", d.toast());
        assertTrue(shows("home_initiatecall_btn"));
        // Without a client name, the reopened home screen closes, and back then leaves no current
        // activity.
        d.app.getSharedPreferences("iuv_prefs", Context.MODE_PRIVATE).edit().remove("client_name").commit();
        reopen();
        d.step("back");
        assertNull(screen());
    }

    // ---- the rules these features rest on

    @Test
    public void freeTimeEndsARandomCallUnlessExtended() {
        // client1 is away and the call has one free minute.
        home(away("client1").andThen(w -> w.freeMinutes = 1));
        connect();
        // Extending early leaves 90 credits.
        d.step("tap home_extend_call_btn");
        assertEquals(90, me().credits);
        until(() -> d.find("home_chronometer_timer", false) != null
                && d.text("home_chronometer_timer").compareTo("00:01:08") >= 0, 80);
        assertEquals("You are connected. Enjoy the talk!", status()); // past the free minute
        d.step("tap home_image_ongoingcall_disconnect_btn");
        // The chronometer is waited on until it reaches 00:01:08; comparing the fixed-width
        // hh:mm:ss text orders it like the time. The reported avgTime must cover those 68 s.
        assertTrue(Integer.parseInt(callStatus("CANCEL").get("avgTime")) >= 68);
        web.calls.clear();
        d.step("tap home_image_call_nextuser_btn");
        until(() -> shows("home_image_ongoingcall_disconnect_btn"), 10);
        // The next call, not extended, ends by itself, and more than 55 real seconds shows that it
        // ran through the free minute.
        double s = until(() -> !shows("home_image_ongoingcall_disconnect_btn"), 80);
        assertTrue("ended after " + s + " s", s > 55);
        assertEquals("Call disconnected.", d.toast());
        Map<String, String> c = callStatus("CANCEL");
        assertEquals("0", c.get("isExtended"));
        assertEquals("1", c.get("successfulCall"));
        // The credits stay at 90 because this call was not extended.
        assertEquals(90, me().credits);
    }

    @Test
    public void freeCallsAreCountedByDay() {
        // Two free calls per day.
        home(away("client1").andThen(w -> w.callsPerDay = 2));
        connect();
        d.step("tap home_image_ongoingcall_disconnect_btn");
        // Reopening the app on the same day keeps the count already used.
        reopen();
        connect();
        assertEquals("Free calls left today: 1", d.toast()); // the same day: the count is kept
        d.step("tap home_image_ongoingcall_disconnect_btn");
        d.step("tap home_image_call_nextuser_btn");
        assertEquals("Your free call allowed count for today is no more please try again tomorrow.", dialog());
        d.step("tap \"Ok\"");
        // Moving the stored date into the past makes the reopened app treat today as a new day, so
        // the count returns to the server's calls per day.
        d.app.getSharedPreferences("iuv_prefs", Context.MODE_PRIVATE).edit().putString("date_for_free_call", "2020-01-01").commit();
        reopen();
        d.step("tap home_initiatecall_btn");
        assertEquals("Free calls left today: 2", d.toast()); // a new day: the server's calls per day again
    }

    private void reopen() {
        d.step("back");
        d.launch();
        d.step("wait 4");
        assertEquals("MakeCallActivity", screen());
    }

    @Test
    public void aCalleeThatDoesNotAnswerHandsOnToTheNextUserOnlyInRandomCalls() {
        home(away("client2", "client3")); // client1, who never answers, is the only match
        d.step("tap home_initiatecall_btn");
        // After 31 s, the unanswered callee times out; the call ends with a TIMEOUT status naming
        // client1, and home shows the call button again.
        d.step("wait 31");
        assertEquals("Call disconnected.", d.toast());
        assertEquals("client1", callStatus("TIMEOUT").get("toNumber"));
        assertTrue(shows("home_initiatecall_btn"));
        me().favourites.add("client1");
        // A favourite call to the same unanswering user also times out, flagged isFav, and hands
        // on to no one.
        favourites("Maya", "Call");
        d.step("wait 31");
        assertEquals("Call disconnected.", d.toast());
        assertEquals("1", callStatus("TIMEOUT").get("isFav"));
        assertNull(me().inCallWith);
        // With every seeded user unavailable, a random call ends at once with a toast.
        for (User u : web.seededUsers()) u.available = false;
        d.step("tap home_initiatecall_btn");
        assertEquals("No one is available right now. Please try again in a little while.", d.toast());
        assertTrue(shows("home_initiatecall_btn"));
    }

    @Test
    public void aDirectCallNeedsMoreThanTenCredits() {
        // 11 starting credits, and client1 is away.
        home(w -> { w.startingCredits = 11; w.userByClient("client1").available = false; });
        me().favourites.add("client2");
        favourites("Leo", "Call");
        d.step("wait 3");
        assertEquals("You are connected. Enjoy the talk!", status());
        d.step("tap home_image_ongoingcall_disconnect_btn");
        // The call's started minute costs 10, leaving 1.
        assertEquals(1, me().credits);
        // With 1 credit, a second direct call stays on the favourites screen, and its Ok leads to
        // the recharge screen.
        favourites("Leo", "Call");
        assertEquals("FavUserActivity", screen());
        d.step("tap \"Ok\"");
        assertEquals("RechargeNow", screen());
    }
}
