/*
 * Drives the app through its onboarding screens under Robolectric with a paused main looper,
 * replaying scripted taps and typing through AppDriver and checking what the web server and the
 * shared preferences end up holding. Feature tests replay a prefix of NEW_USER, sized by the
 * step-count constants, to reach a screen before asserting on it. Rule tests build single
 * activities directly and call their methods. Tests change the default time zone and the
 * preferences freely. stop() tears the driver down and puts back the zone saved when the instance
 * was built.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixreVio.bean.CountryBean;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.utils.Utils;
import com.talbeVel.start.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.server.User;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding (launch, tour, sign up, country code, languages, sentiments, time slot, invite). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OnboardingJobsTest {
    /**
     * A new AppDriver for every test, because JUnit 4 builds a fresh instance of the class per
     * test method; stop() tears it down afterwards.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * The default zone as it was when this instance was built, before any test body ran; stop()
     * puts it back so one test's TimeZone.setDefault does not reach the next.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** A new user's way from the app's icon to SendInvite; tests run a prefix of it. */
    private static final String[] NEW_USER = {"tap \"Allow\"", "wait 4", "tap skip_imageview_btn", "tap btn_get_started",
            "tap country_code", "tap \"United Kingdom\"", "type phone_number 7700900123", "tap btn_signup",
            "type name_edit Sam", "type age_edit 27", "tap female_radio", "tap done_btn", "type enter_verify_code {code}",
            "tap done_btn", "tap \"Continue\"", "tap done_btn", "tap done_btn"};
    /**
     * Counts of NEW_USER steps, not indexes: newUser(PROFILE) runs entries 0 to 7, ending with
     * "tap btn_signup", and leaves ProfileActivity open; SIGNUP + 1 adds "tap country_code" to
     * reach SetCountryCode, and INVITE runs all seventeen entries.
     */
    private static final int SIGNUP = 4, PROFILE = 8, LANGUAGES = 13, SENTIMENTS = 15, SLOT = 16, INVITE = 17;
    /**
     * The number the script signs up with: the +44 country code the picker fills in, followed by
     * the digits typed into phone_number; me() looks the user up on the web server by it.
     */
    private static final String PHONE = "+447700900123";

    /**
     * Runs after every test, passed or failed: the driver closes activities, services, phones and
     * servers, and the default zone returns to the saved one.
     */
    @After
    public void stop() {
        driver.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Opens the app from its icon with printing turned off, then replays the first steps entries
     * of NEW_USER; newUser(0) only launches.
     */
    private void newUser(int steps) {
        driver.quiet = true;
        driver.start();
        for (int k = 0; k < steps; k++) driver.step(NEW_USER[k]);
    }

    private void steps(String... s) {
        for (String x : s) driver.step(x);
    }

    /**
     * Simple class name of the current activity; current() returns null when the stack is empty or
     * its top is finishing, and this then throws NullPointerException.
     */
    private String screen() {
        return driver.current().getClass().getSimpleName();
    }

    /**
     * Looked up again on every call, so assertions read whatever the app has sent to the web
     * server by then.
     */
    private User me() {
        return driver.servers.web.userByPhone(PHONE);
    }

    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The same file AppDriver.pref reads; mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("iuv_prefs", 0);
    }

    /**
     * commit() writes synchronously, so an activity built right after this call reads the new
     * value.
     */
    private static void pref(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /** Whether the screen's list cell showing this text has its tick shown (under an open dialog too). */
    private boolean ticked(String text) {
        // Searches the activity's own window rather than the dialog's, so a dialog open over the
        // list does not hide the row's tick from this check.
        return ticked(driver.current().getWindow().getDecorView(), text);
    }

    /**
     * Depth first over the view tree; the first TextView whose whole text equals the given text
     * decides the answer by the visibility of the R.id.tick view found from its parent, so the
     * tick must sit in the same row layout as the label.
     */
    private static boolean ticked(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return ((View) v.getParent()).findViewById(R.id.tick).getVisibility() == View.VISIBLE;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
            if (ticked(((ViewGroup) v).getChildAt(k), text)) return true;
        return false;
    }

    /** The names in the current screen's language/mood grid, in order. */
    private List<String> grid() {
        // Reads the adapter rather than the child views, so rows scrolled out of sight still
        // count; the language and the mood screens both use R.id.setlanguagelist with CountryBean
        // items.
        AbsListView g = (AbsListView) driver.current().findViewById(R.id.setlanguagelist);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < g.getAdapter().getCount(); k++) out.add(((CountryBean) g.getAdapter().getItem(k)).getCountryName());
        return out;
    }

    /** Turns a time picker's hour wheel notch by notch, as a finger does (each notch reaches the app). */
    // ------------------------------------------------------------------ each feature, from the app's start

    @Test
    public void updateDialogNoGoesOnAndAReturningUserIsRouted() {
        // A returning user: the seeded client1's token, one stored language and the phone are
        // written before launch, and the server reports version 1.1, which differs from the app's
        // own, so the splash opens the update dialog first.
        driver.quiet = true;
        driver.startServers();
        driver.servers.web.currentVersion = "1.1";
        User maya = driver.servers.web.userByClient("client1");
        pref("token", maya.token);
        pref("lang", "English en");
        pref("phoneNo", maya.phone);
        driver.launch();
        assertEquals(str(R.string.update_messege), driver.text("message"));
        // Answering No dismisses the update dialog and the launch carries on to the permission
        // request.
        driver.step("tap \"No\"");
        assertTrue(driver.permissionDialogOpen());
        // Two seconds after Allow the splash is still up; by 3.5 s it has routed, in line with the
        // routing rule test below, which finds the next screen started between 2.9 s and 3.1 s.
        steps("tap \"Allow\"", "wait 2");
        assertEquals("SplashScreen", screen());
        driver.step("wait 1.5");
        assertEquals("SetSentiments", screen()); // token and languages stored, no sentiments yet
    }

    @Test
    public void firstLaunchOfflineStillGoesOn() {
        driver.quiet = true;
        driver.startServers();
        // The network is cut after the servers start but before launch, so the first request fails
        // with the no-connection toast; the launch still goes on to the tour.
        driver.network(false);
        driver.launch();
        assertEquals(str(R.string.no_connection), driver.toast());
        steps("tap \"Allow\"", "wait 4");
        assertEquals("TourActivity", screen());
    }

    @Test
    public void tourPagesDotsSkipAndFromSettings() {
        // Two steps: Allow and a four-second wait, which lands a new user on the tour.
        newUser(2);
        Activity tour = driver.current();
        assertEquals("TourActivity", screen());
        LinearLayout dots = (LinearLayout) tour.findViewById(R.id.dot_linearLayout);
        // Nine pages in order; headings[k] and texts[k] belong to page k and to the k-th dot.
        int[] headings = {R.string.tour_profile, R.string.tour_touchtocall, R.string.tour_language, R.string.tour_sentiment,
                R.string.tour_time, R.string.tour_connectedcall, R.string.to_call_back, R.string.wish_list, R.string.tour_setting};
        int[] texts = {R.string.tour_profile_desc, R.string.tour_touchtocall_desc, R.string.tour_explore_language,
                R.string.tour_sentiment_desc, R.string.tour_time_desc, R.string.tour_connectedcall_desc,
                R.string.to_call_back_desc, R.string.wish_list_desc, R.string.tour_setting_desc};
        // Ten rounds: pages 0 to 8 are reached by swiping left, then round 9 swipes right from the
        // last page, so page 7 shows again; every round checks that only the shown page's dot uses
        // bullet_pressed.
        for (int page = 0; page < 10; page++) {
            if (page > 0) driver.step(page < 9 ? "swipe viewpager left" : "swipe viewpager right");
            int shown = page < 9 ? page : 7;
            assertEquals(str(headings[shown]), driver.text("tut_text_heading"));
            assertEquals(str(texts[shown]), driver.text("tut_text_description"));
            for (int k = 0; k < 9; k++) {
                int res = shadowOf(((ImageView) dots.getChildAt(k)).getDrawable()).getCreatedFromResId();
                assertEquals(k == shown ? R.drawable.bullet_pressed : R.drawable.bullet_unpressed, res);
            }
        }
        driver.step("tap skip_imageview_btn");
        assertEquals("GetStartedScreen", screen());
        // Finishes the new-user script from btn_get_started to SendInvite (entries 3 to 16), then
        // skips to home and reopens the tour from Settings.
        for (int k = 3; k < INVITE; k++) driver.step(NEW_USER[k]);
        steps("tap skip_btn", "tap home_settings_btn", "tap takeatour");
        assertEquals("TourActivity", screen());
        // Opened from Settings, the tour shows its own header and hides the skip button that the
        // first run uses.
        assertTrue(driver.current().findViewById(R.id.rl_header_tour).isShown());
        assertFalse(driver.current().findViewById(R.id.skip_imageview_btn).isShown());
        driver.step("tap tv_header_left");
        assertEquals("Settings", screen());
        // The back key returns to Settings just as the header's left button did.
        driver.step("tap takeatour");
        driver.step("back");
        assertEquals("Settings", screen());
    }

    @Test
    public void signUpProfileChecksAndVerification() {
        // PROFILE steps end on the sign-up tap: by then the account flag is stored and the server
        // already knows the phone.
        newUser(PROFILE);
        assertEquals("ProfileActivity", screen());
        assertEquals("true", driver.pref("activate_acc"));
        assertNotNull(me());
        // Each Done tap reports one missing field at a time, so the toast order proves the checks
        // run name, then age, then gender.
        driver.step("tap done_btn");
        assertEquals("Please enter name.", driver.toast());
        steps("type name_edit Sam", "tap done_btn");
        assertEquals("Please enter age.", driver.toast());
        steps("type age_edit 27", "tap done_btn");
        assertEquals("Please select gender.", driver.toast());
        steps("tap female_radio", "tap done_btn");
        assertEquals("VerifyCodeScreen", screen());
        assertEquals("Sam/27/F", me().name + "/" + me().age + "/" + me().gender);
        // Three digits send nothing; the fourth triggers the check, and the wrong code is chosen
        // so it can never equal the real one: 1234, or 4321 when the real code is 1234.
        driver.step("type enter_verify_code 123");
        assertNull(driver.dialog()); // nothing sent before the 4th digit
        driver.step("type enter_verify_code " + (me().code.equals("1234") ? "4321" : "1234"));
        assertEquals("The verification code is incorrect", driver.text("message"));
        // Resending and asking for a call each only toast; the account stays unverified until the
        // real code from the server is typed.
        steps("tap \"OK\"", "tap resend_btn");
        assertEquals("A new code was sent to " + PHONE, driver.toast());
        driver.step("tap callivr_btn");
        assertEquals("You will receive a call with your code shortly", driver.toast());
        assertFalse(me().verified);
        driver.step("type enter_verify_code {code}");
        assertEquals("SetLanguage", screen());
        assertTrue(me().verified);
    }

    @Test
    public void countryCodeListSearchAndPick() throws Exception {
        // SIGNUP steps reach the sign-up screen, and the extra step opens the country picker from
        // country_code.
        newUser(SIGNUP + 1);
        assertEquals("SetCountryCode", screen());
        String json = Utils.convertStreamToString(driver.app.getAssets().open("countries.json"));
        AbsListView grid = (AbsListView) driver.current().findViewById(R.id.list_countary_code);
        // The list holds one row per entry of the countries array in the app's countries.json
        // asset.
        assertEquals(new JSONObject(json).getJSONObject("countries").getJSONArray("country").length(), grid.getAdapter().getCount());
        // A search with no match shows the no_lang toast and hides the list; "king" then leaves
        // exactly one row, which is tapped by its text.
        driver.step("type et_search_country_code Atlantis");
        assertEquals(str(R.string.no_lang), driver.toast());
        assertFalse(grid.isShown());
        driver.step("type et_search_country_code king");
        assertEquals(1, grid.getAdapter().getCount());
        driver.step("tap \"United Kingdom\"");
        assertEquals("Signup", screen());
        assertEquals("+44", driver.text("country_code"));
    }

    @Test
    public void languagesEnglishKeptUpToFive() {
        // LANGUAGES steps end with the verification code typed, which opens SetLanguage with
        // English already ticked.
        newUser(LANGUAGES);
        assertEquals("SetLanguage", screen());
        assertTrue(ticked("English EN"));
        // Tapping English does not untick it: English plus Hindi makes two, so the title counts
        // three more.
        steps("tap \"English EN\"", "tap Hindi", "tap done_btn");
        assertTrue(ticked("English EN"));
        assertEquals("You still have option to select\n3 more languages", driver.text("one_language_title"));
        // Spanish, French and German bring the total to five, so Italian, a sixth, is refused with
        // the max title and stays unticked; German and Italian are reached through the search
        // field, and the earlier picks survive it.
        steps("tap select_more_btn", "tap Spanish", "tap French", "type et_search_language_code ger", "tap German",
                "type et_search_language_code ital", "tap Italian"); // a search keeps what is picked
        assertEquals(str(R.string.max_language_title), driver.text("one_language_title"));
        assertFalse(ticked("Italian"));
        steps("tap cross_btn", "tap done_btn");
        assertEquals("SetSentiments", screen());
        // Stored on the server and in the lang preference in pick order, each as the name and a
        // lower-case code.
        assertEquals("English en,Hindi hi,Spanish es,French fr,German de", me().langs);
        assertEquals(me().langs, driver.pref("lang"));
    }

    @Test
    public void sentimentsFromServerChattyFirst() {
        // SENTIMENTS steps end with Continue on the language summary, which opens SetSentiments.
        newUser(SENTIMENTS);
        assertEquals("SetSentiments", screen());
        assertEquals("[Chatty, Happy, Sad, Romantic, Angry, Bored, Excited, Lonely, Curious]", grid().toString());
        assertTrue(ticked("Chatty"));
        // Unticking the preselected Chatty leaves no mood, so Done toasts one_sentiment_title and
        // stays; Chatty is absent from the saved list, which shows it was unticked.
        steps("tap Chatty", "tap done_btn");
        assertEquals(str(R.string.one_sentiment_title), driver.toast());
        assertEquals("SetSentiments", screen());
        steps("tap Happy", "tap Bored", "tap done_btn");
        assertEquals("SetAvailableSlotsNew", screen());
        assertEquals("Happy,Bored", me().sentiments);
        assertEquals("Happy,Bored", driver.pref("sentimen"));
    }

    @Test
    public void timeSlotMinimumHoursSavedAsUtcAndFetchedBack() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+05:30
        newUser(SLOT);
        // The default slot runs from 08:00 to midnight, which shows as 12:00 AM.
        assertEquals("08:00 AM - 12:00 AM", slotText());
        driver.step("set timePickerfrom 17:00"); // 8 AM up to 5 PM: a 7-hour slot
        assertEquals("05:00 PM - 12:00 AM", slotText());
        driver.step("tap done_btn");
        // The 7-hour slot is refused with the minimum-hour alert; from 10:00 the 14-hour slot is
        // accepted.
        assertEquals(str(R.string.minimum_hour_alert), driver.text("message"));
        driver.step("tap \"OK\"");
        driver.step("set timePickerfrom 10:00");
        driver.step("tap done_btn");
        assertEquals("SendInvite", screen());
        // Saved in UTC: 10:00 − 5:30 = 04:30, and midnight − 5:30 = 18:30 of the previous day.
        assertEquals("04:30-18:30", me().fromTime + "-" + me().toTime);
        steps("tap skip_btn", "tap home_settings_btn", "tap timeslot");
        // Reopened from Settings, the slot is fetched back and converted to local time.
        assertEquals("10:00 AM - 12:00 AM", slotText());
        // SetAvailableSlots, the other slot screen: one hour tap and two minute taps add 1 h 30 to
        // the 10:00 start, shown with unpadded minutes.
        steps("back", "open SetAvailableSlots", "tap text_hour_quantity_plus", "tap text_minute_quantity_plus",
                "tap text_minute_quantity_plus");
        assertEquals("10:0 AM - 11:30 AM", driver.text("textView_timeslotselected_val")); // fetched duration 0 h, + 1 h 30
        driver.step("set timePickerfrom 9:30");
        assertEquals("9:30 AM", driver.text("textView_from_value"));
        assertEquals("9:30 AM - 11:0 AM", driver.text("textView_timeslotselected_val"));
        driver.step("tap done_btn");
        // 9:30 to 11:00 local becomes 04:00 to 05:30 UTC, each 5:30 earlier.
        assertEquals("04:00-05:30 1h2", me().fromTime + "-" + me().toTime + " " + me().hours + "h" + me().minutes);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore")); // UTC+08:00 today, +07:30 in 1970
        steps("open SetAvailableSlots", "set timePickerfrom 9:30", "tap done_btn");
        // 9:30 − 8:00 = 01:30 and 11:00 − 8:00 = 03:00, so the conversion uses the current offset,
        // not the 1970 one.
        assertEquals("01:30-03:00", me().fromTime + "-" + me().toTime);
        driver.step("open SetAvailableSlots");
        assertEquals("9:30 AM", driver.text("textView_from_value")); // fetched back
    }

    /**
     * Joins the six slot fields into one line such as "08:00 AM - 12:00 AM".
     */
    private String slotText() {
        return driver.text("fromHour") + ":" + driver.text("fromMinute") + " " + driver.text("fromDay") + " - "
                + driver.text("toHour") + ":" + driver.text("toMinute") + " " + driver.text("toDay");
    }

    @Test
    public void sendInviteSharesTextOrSkipsHome() {
        // INVITE steps run every NEW_USER entry and end on SendInvite.
        newUser(INVITE);
        assertEquals("SendInvite", screen());
        // Continue hands a plain-text share intent to another app, which the driver records as the
        // app in front.
        driver.step("tap continue_btn");
        assertNotNull(driver.away());
        assertEquals("android.intent.action.SEND", driver.away().getAction());
        assertTrue(driver.away().getStringExtra("android.intent.extra.TEXT").startsWith("Let Destiny Connect You"));
        // Back closes the other app, and skip goes to the home screen.
        steps("back", "tap skip_btn");
        assertEquals("MakeCallActivity", screen());
    }

    // ------------------------------------------------------------------ the rules

    @Test
    public void splashRoutesByTourTokenLanguageSentimentAndSlotInThatOrder() {
        String[][] cases = { // tour, token, lang, sentimen, settimeslot -> screen
                {"", "", "", "", "", "TourActivity"}, {"1", "", "x", "x", "1", "GetStartedScreen"},
                {"1", "t", "", "x", "1", "SetLanguage"}, {"1", "t", "x", "", "", "SetSentiments"},
                {"1", "t", "x", "x", "", "SetAvailableSlotsNew"}, {"1", "t", "x", "x", "1", "MakeCallActivity"}};
        // Precedence shown by the rows: a missing tour wins over everything; with the tour seen, a
        // missing token goes to GetStartedScreen even when the other keys are set; after that the
        // first missing language, sentiment or slot picks the screen.
        for (String[] c : cases) {
            String[] keys = {"tour", "token", "lang", "sentimen", "settimeslot"};
            // Every key is written each round so nothing carries over; an empty first column then
            // removes tour altogether, testing a missing key rather than an empty one.
            for (int k = 0; k < 5; k++) pref(keys[k], c[k]);
            if (c[0].isEmpty()) prefs().edit().remove("tour").commit();
            // Built directly rather than through the driver, and initialiseHandler is called by
            // hand to start the routing timer.
            SplashScreen s = Robolectric.buildActivity(SplashScreen.class).create().get();
            s.initialiseHandler();
            // With the looper paused, idleFor moves the clock: nothing has started at 2.9 s, and
            // the routed screen has started by 3.1 s.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            assertNull(shadowOf(s).getNextStartedActivity());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Compares the started activity's class name without its package.
            assertEquals(c[5], shadowOf(s).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
            assertEquals("1", prefs().getString("tour", "")); // the tour is shown once
        }
    }

    @Test
    public void updateDialogWhenServerVersionDiffersEitherWay() throws Exception {
        SplashScreen s = Robolectric.buildActivity(SplashScreen.class).create().get(); // app version 1.0
        // The same version, with or without surrounding spaces, gives no dialog; a higher or lower
        // one gives a dialog.
        String[] versions = {"1.0", " 1.0 ", "1.1", "0.9", "2.0"};
        boolean[] dialog = {false, false, true, true, true};
        for (int k = 0; k < versions.length; k++) {
            // reset() forgets the previous round's dialog, so getLatestDialog reflects only this
            // response.
            ShadowDialog.reset();
            // Feeds the version response straight to the callback, in the JSON shape the app
            // reads.
            s.onSuccessReceived(new JSONObject().put("status", "SUCCESS")
                    .put("userInfo", new JSONObject().put("android", versions[k])), ApiUrls.GET_CURRENT_VERSION);
            assertEquals(versions[k], dialog[k], ShadowDialog.getLatestDialog() != null);
        }
    }

    @Test
    public void slotNeedsEightHoursAcrossMidnightWhateverTheOrderOfChanges() {
        // In UTC, new Date(ms) falls at hour ms / 3600000 of the epoch day, so the dates below are
        // plain clock times.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Date eight = new Date(8 * 3600000L);
        // Signed and truncated: 00:00 to 08:00 is 8, the reverse is −8, and 00:01 to 08:00 (7 h 59
        // m) is 7.
        assertEquals(8, Utils.getDifferenceBetweenTime(new Date(0), eight, Calendar.HOUR_OF_DAY));
        assertEquals(-8, Utils.getDifferenceBetweenTime(eight, new Date(0), Calendar.HOUR_OF_DAY));
        assertEquals(7, Utils.getDifferenceBetweenTime(new Date(60000), eight, Calendar.HOUR_OF_DAY)); // 7 h 59 m
        // Each turn goes notch by notch so the screen's listeners see every change; validity
        // depends only on the final from and to values, whichever picker moved last.
        SetAvailableSlotsNew s = Robolectric.buildActivity(SetAvailableSlotsNew.class).setup().get();
        TimePicker from = (TimePicker) s.findViewById(R.id.timePickerfrom), to = (TimePicker) s.findViewById(R.id.timePickerTo);
        assertTrue(s.isValidDate()); // 08:00 to midnight: 16 h
        AppDriver.turn(from, 17, 0); // 7 h
        assertFalse(s.isValidDate());
        AppDriver.turn(from, 16, 0); // 8 h
        assertTrue(s.isValidDate());
        AppDriver.turn(from, 17, 0);
        assertFalse(s.isValidDate());
        AppDriver.turn(to, 6, 0); // 17:00 to 06:00 next day: 13 h
        assertTrue(s.isValidDate());
        AppDriver.turn(from, 23, 0); // 7 h
        assertFalse(s.isValidDate());
        AppDriver.turn(from, 22, 0);
        assertTrue(s.isValidDate());
        AppDriver.turn(to, 21, 0); // 22:00 to 21:00: 23 h
        assertTrue(s.isValidDate());
        AppDriver.turn(to, 23, 0); // 1 h
        assertFalse(s.isValidDate());
    }

    @Test
    public void languagesAtMostFiveEnglishStaysAndTheDialogCountsWhatIsLeft() {
        driver.quiet = true;
        driver.startServers();
        User maya = driver.servers.web.userByClient("client1");
        // Seeds a signed-in user with five languages and opens SetLanguage as Settings does,
        // through the from extra.
        pref("token", maya.token);
        pref("lang", "English en,Hindi hi,Spanish es,French fr,German de");
        driver.open("SetLanguage", java.util.Collections.singletonMap("from", "Settings"));
        assertTrue(ticked("German") && ticked("Hindi"));
        // Five are already picked, so Italian is refused.
        driver.step("tap Italian");
        assertEquals(str(R.string.max_language_title), driver.text("one_language_title"));
        // English cannot be removed; dropping German leaves four, so one more is allowed, in the
        // singular.
        steps("tap cross_btn", "tap \"English EN\"", "tap German", "tap done_btn");
        assertTrue(ticked("English EN"));
        assertEquals("You still have option to select\n1 more language", driver.text("one_language_title"));
        // Dropping Hindi leaves three: two more.
        steps("tap select_more_btn", "tap Hindi", "tap done_btn");
        assertEquals("You still have option to select\n2 more languages", driver.text("one_language_title"));
        // Continue sends the list to the server, which updates the seeded user's record, and
        // toasts.
        driver.step("tap \"Continue\"");
        assertEquals("English en,Spanish es,French fr", maya.langs);
        assertEquals("Languages updated", driver.toast());
    }

    @Test
    public void slotTimesGoToTheServerInUtcAndComeBackInLocalTime() {
        // One activity serves every case; the converters follow the default zone at each call, as
        // the differing results show.
        SetAvailableSlotsNew s = Robolectric.buildActivity(SetAvailableSlotsNew.class).setup().get();
        String[][] cases = { // zone, local, UTC
                {"Asia/Kolkata", "08:00", "02:30"}, {"Asia/Kolkata", "00:00", "18:30"},
                {"Asia/Singapore", "08:00", "00:00"}, {"UTC", "12:00", "12:00"}};
        for (String[] c : cases) {
            TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
            // Today's date at the local hour with minute 0, so the offset in force today applies;
            // Kolkata's midnight becomes 18:30 of the previous UTC day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(c[1].substring(0, 2)));
            cal.set(Calendar.MINUTE, 0);
            String utc = s.GetUTCdatetimeAsString(cal.getTime());
            assertEquals(c[0], c[2], utc);
            // Round trip: the UTC string converts back to the same local time, formatted as hh:mm
            // a.
            String back = s.GetUTCDateToLocalTimeString(utc);
            assertEquals(c[0], new java.text.SimpleDateFormat("hh:mm a").format(cal.getTime()), back);
        }
    }
}
