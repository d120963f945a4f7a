/*
 * Robolectric tests that drive the account screens end to end through AppDriver, which replays
 * text steps such as "tap id", "tap "label"", "type id text", "open Screen", "wait seconds" and
 * "back", and gives access to the test servers in d.servers. Most tests begin with home(), which
 * signs up 7700900123 and reaches the home screen; me() then reads that user's server record, so
 * each test can check server state alongside the screen. Tests that need a paid purchase call
 * StorePaid.set(true) first. With the looper paused, posted work runs only when the driver
 * advances it, which is why result() calls d.settle() after its direct call.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixreVio.utils.Utils;
import com.talbeVel.start.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.billing.StorePaid;
import standin.server.User;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account screens: settings, FAQs, recharge, my coins, premium request, invite contacts, notification settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {
    /**
     * The expected share targets as package names, sorted and joined by spaces, which is the form
     * the share check builds from the chooser.
     */
    private static final String SHARE = "com.facebook.katana com.twitter.android com.whatsapp";
    private final AppDriver d = new AppDriver();

    @After
    public void stop() { d.stop(); }

    /**
     * quiet is set before sign-up; the local number becomes "+447700900123" on the server, the key
     * me() looks up.
     */
    private void home() {
        d.quiet = true;
        d.signUpToHome("7700900123");
    }

    private void steps(String... lines) { for (String s : lines) d.step(s); }

    /**
     * Returns the server's own record, so assigning its fields changes what the server sees in
     * later steps, as the id and token tests rely on.
     */
    private User me() { return d.servers.web.userByPhone("+447700900123"); }

    private String screen() { return d.current().getClass().getSimpleName(); }

    private boolean shown(String text) { return d.find(text, true) != null; }

    /**
     * Reads the standard message view of the dialog d.dialog() returns.
     */
    private String dialogMessage() {
        return ((TextView) d.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The texts of the views with this id in each row of the current screen's list or grid, in order. */
    private List<String> rows(int listId, String id) {
        // Each row comes from the adapter's getView with no recycled view, so rows off screen are
        // counted too; the id name is resolved in the app's package.
        AdapterView<?> list = d.current().findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            out.add(((TextView) row.findViewById(d.current().getResources().getIdentifier(id, "id", "com.talbeVel"))).getText().toString());
        }
        return out;
    }

    // ---------------------------------------------------------------- each feature

    @Test
    public void settingsRowsOpenTheirScreensShareAndEditProfile() {
        home();
        d.step("tap home_settings_btn");
        // Each pair is a row label and the activity it must open; every row is opened, checked,
        // then closed with back, which must return to Settings.
        String[][] rows = {{"Languages", "SetLanguage"}, {"Moods", "SetSentiments"}, {"Time slot", "SetAvailableSlotsNew"},
                {"Notifications", "NotificationSettings"}, {"Recharge now", "RechargeNow"}, {"My coins", "MyCredits"},
                {"FAQs", "AboutUsActivity"}, {"Take a tour", "TourActivity"}, {"Premium account", "WebViewActivity"}};
        for (String[] r : rows) {
            d.step("tap \"" + r[0] + "\"");
            assertEquals(r[0], r[1], screen());
            // Two rows need more than the class name: the tour must show its header, and the web
            // view must show the premium title.
            if (r[1].equals("TourActivity")) assertTrue("tour header", shown("Take a tour"));
            if (r[1].equals("WebViewActivity")) assertEquals("Premium account", d.text("upper_boarder_setting"));
            d.step("back");
            assertEquals("Settings", screen());
        }
        d.step("tap \"Share the app\""); // only the listed apps that are installed
        // A chooser holds one app in EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS, so both
        // are gathered and sorted before being compared with SHARE.
        Intent chooser = d.away();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<String> apps = new ArrayList<>();
        apps.add(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) apps.add(((Intent) p).getPackage());
        apps.sort(null);
        assertEquals(SHARE, String.join(" ", apps));
        d.step("back");
        // Removing each package's ACTION_SEND text/plain resolve info leaves no share app; the
        // toast shows and nothing more leaves the app, which the unchanged d.outside size checks.
        for (String p : SHARE.split(" ")) // none of the listed apps installed: its message
            shadowOf(d.app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), p);
        int out = d.outside.size();
        d.step("tap \"Share the app\"");
        assertEquals("Do not Have Intent", d.toast());
        assertEquals(out, d.outside.size());
        d.step("tap \"Invite friends\"");
        assertEquals(Intent.ACTION_CHOOSER, d.away().getAction());
        // The invite text must include the Android download line with a link.
        assertTrue(((Intent) d.away().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Android: http"));
        d.step("back");
        d.step("tap \"Edit profile\"");
        assertEquals("Sam", d.text("name_edit"));
        assertEquals("27", d.text("age_edit"));
        assertTrue(((android.widget.RadioButton) d.find("female_radio", false)).isChecked());
        String id = me().id;
        // Changing the record's id makes the save fail; after the id is restored, a second tap of
        // done_btn saves the edits and returns to Settings.
        me().id = "gone"; // the server fails the save: its message shows and the screen stays
        steps("type name_edit Samantha", "type age_edit 28", "tap male_radio", "tap done_btn");
        assertEquals("User not found", d.toast());
        assertEquals("ProfileActivity", screen());
        me().id = id;
        d.step("tap done_btn");
        assertEquals("Settings", screen());
        // Tapping male_radio stores gender as "M".
        assertEquals(Arrays.asList("Samantha", "28", "M"), Arrays.asList(me().name, me().age, me().gender));
    }

    @Test
    public void faqsShowTheServersQuestionsAndAnswers() throws Exception {
        home();
        steps("tap home_settings_btn", "tap \"FAQs\"");
        assertEquals("AboutUsActivity", screen());
        // The expected questions come from the servers' seed file; the path is relative, so the
        // test must run with the project directory as working directory.
        JSONArray faq = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/standin/server/seed.json")), "UTF-8"))
                .getJSONArray("faq");
        for (int i = 0; i < faq.length(); i++) {
            assertTrue(shown(faq.getJSONObject(i).getString("question")));
            assertTrue(shown(faq.getJSONObject(i).getString("answer")));
        }
    }

    @Test
    public void rechargeShowsRatesAndAnUnpaidPurchaseAddsNoCredits() {
        home();
        steps("tap home_settings_btn", "tap \"Recharge now\"");
        // The rates text shown must equal the server's rates string exactly.
        assertEquals(d.servers.web.rates, d.text("userinfo_txt"));
        d.step("tap buy_now");
        assertEquals("Please select a product", d.toast());
        // Without StorePaid.set(true) the purchase is not paid: the error dialog shows, and
        // credits stay at the 100 from sign-up with that single history entry.
        steps("tap \"1100 coins\"", "tap buy_now");
        assertEquals("RechargeNow", screen());
        assertEquals("Error is occured in purchasing.", dialogMessage());
        d.step("tap \"OK\"");
        assertEquals(100, me().credits);
        assertEquals(1, me().history.size());
        assertEquals("100", d.pref("credits"));
    }

    @Test
    public void myCoinsShowBalanceAndHistoryNewestFirst() {
        home();
        StorePaid.set(true);
        steps("tap home_settings_btn", "tap \"Recharge now\"", "tap \"2500 coins\"", "tap buy_now", "tap \"OK\"", "back",
                "tap \"My coins\"");
        assertEquals("MyCredits", screen());
        assertEquals("My coins: 2600", d.text("total_credit_txt"));
        // Rows list newest first, 2500 then the 100 from sign-up, while the server history is
        // oldest first, so the newest order id is history.get(1).
        assertEquals(Arrays.asList("2500", "100"), rows(R.id.mycreditslist, "coins_txt"));
        assertEquals(Arrays.asList("Order Id: " + me().history.get(1).orderId, "Order Id: welcome"), rows(R.id.mycreditslist, "ordered"));
        // Each date must be two digits, a space, then one word without spaces.
        for (String date : rows(R.id.mycreditslist, "tv_calender_date")) assertTrue(date, date.matches("\\d\\d \\S+"));
    }

    @Test
    public void premiumRequestReachesTheServerAndShowsSubmitted() {
        home();
        d.step("open MyPaidAccount");
        // Before the tap the button offers the request and the server has none recorded;
        // afterwards the label changes and the button is disabled against a repeat.
        assertEquals("SUBMIT REQUEST", d.text("total_credit_txt"));
        assertFalse(me().premiumRequested);
        d.step("tap total_credit_txt");
        assertTrue(me().premiumRequested);
        assertEquals("REQUESTED SUBMITTED", d.text("total_credit_txt"));
        assertFalse(d.find("total_credit_txt", false).isEnabled());
    }

    @Test
    public void inviteContactsListsSortedSearchesAndShares() {
        home();
        d.step("open Invitefrd from=Settings");
        // Contacts load in the background, so this polls every 0.05 seconds for up to 5 seconds
        // until a name view appears.
        for (long end = System.currentTimeMillis() + 5000; d.text("name") == null && System.currentTimeMillis() < end; ) d.waitFor(0.05);
        assertEquals(Arrays.asList("Alice", "Priya", "Tom"), rows(R.id.list, "name")); // Leo is already a user
        // "al" keeps "Alice" although it starts with a capital, so the search ignores case.
        d.step("type et_search_contacts al");
        assertEquals(Arrays.asList("Alice"), rows(R.id.list, "name"));
        d.step("tap \"Send invite\"");
        assertEquals(Intent.ACTION_SEND, d.away().getAction());
        assertEquals("text/plain", d.away().getType());
    }

    @Test
    public void inviteContactsAllOnTheAppAndDoneWithoutCaller() {
        home();
        ((List<?>) ReflectionHelpers.getField(d.servers.web, "contacts")).clear(); // every contact already uses the app
        d.step("open Invitefrd");
        // With no contacts left to invite, the empty text is visible.
        assertEquals(View.VISIBLE, d.current().findViewById(R.id.emptyText).getVisibility());
        // Opened without from=Settings, done goes on to MakeCallActivity instead of back to
        // Settings.
        d.step("tap done_btn");
        assertEquals("MakeCallActivity", screen());
    }

    @Test
    public void notificationSettingsRingtoneVolumeAvailabilityAndReminder() {
        home();
        steps("tap home_settings_btn", "tap \"Notifications\"");
        Activity a = d.current();
        // One tick per ringtone row; on opening, only the first is visible.
        int[] ticks = {R.id.tick, R.id.tick2, R.id.tick3, R.id.tick4};
        assertEquals(View.VISIBLE, a.findViewById(R.id.tick).getVisibility());
        d.step("tap ring3_tick");
        // After tapping the third row, exactly one tick, the third, is visible.
        for (int t : ticks) assertEquals(t == R.id.tick3, a.findViewById(t).getVisibility() == View.VISIBLE);
        assertEquals("ring3", d.pref("ringtone"));
        // The activity's preview player is read through reflection to check its state and source.
        MediaPlayer mp = ReflectionHelpers.getField(a, "mMediaPlayer");
        assertTrue(mp.isPlaying());
        // The preview must play the third entry of Utils.pickRingtones.
        assertEquals(Utils.pickRingtones(a)[2], shadowOf(mp).getSourceUri());
        steps("wait 4", "tap ring1_tick"); // a finished preview's player is released too
        // END is the state a player enters after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Three raises, then one lower: each raise adds one but stops at the stream maximum, so
        // taps at the top leave the volume unchanged, and num_text always shows the new value.
        for (String s : new String[] {"maximum", "maximum", "maximum", "minimum"}) {
            int before = am.getStreamVolume(AudioManager.STREAM_RING);
            d.step("tap " + s);
            int now = am.getStreamVolume(AudioManager.STREAM_RING);
            assertEquals(s.equals("maximum") ? Math.min(before + 1, am.getStreamMaxVolume(AudioManager.STREAM_RING)) : before - 1, now);
            assertEquals(String.valueOf(now), d.text("num_text"));
        }
        // A new account starts available, both on the server and in the switch.
        assertTrue(me().available && a.findViewById(R.id.notiimage).isSelected());
        // The first pass turns availability off, the second back on; each pass also toggles the
        // reminder, saved as "isAwake", which ends opposite to availability.
        for (boolean on : new boolean[] {false, true}) {
            d.step("tap switch_iv");
            assertEquals(on, me().available);
            assertEquals(on, a.findViewById(R.id.notiimage).isSelected());
            d.step("tap reminder_notiimage");
            assertEquals(!on, a.findViewById(R.id.reminder_notiimage).isSelected());
            assertEquals(String.valueOf(!on), d.pref("isAwake"));
        }
    }

    // ---------------------------------------------------------------- rules

    /** Deactivate/activate: asks first, flips only on the server's SUCCESS, is stored and shown; deactivated cannot call. */
    @Test
    public void accountActivationFlipsOnlyWhenConfirmedAndAnswered() {
        home();
        // Deactivation first asks; "No" must change nothing on screen or on the server.
        steps("tap home_settings_btn", "tap deactivate_acc");
        assertEquals("Do you really want to deactivate your account?", dialogMessage());
        d.step("tap \"No\"");
        assertEquals("Deactivate account", d.text("tv_deactivate_account"));
        assertTrue(me().active);
        steps("tap deactivate_acc", "tap \"Yes\"");
        assertEquals("Activate account", d.text("tv_deactivate_account"));
        assertTrue(d.find("deacImgBtn", false).isSelected());
        // The new state is stored under "activate_acc" as well as on the server.
        assertEquals("false", d.pref("activate_acc"));
        assertFalse(me().active);

        steps("tap back_btn", "tap home_initiatecall_btn");
        assertEquals("Please activate your account in order to make call.", dialogMessage());
        // The call is refused before reaching the server, so no partner is recorded.
        assertNull(me().inCallWith);
        steps("tap \"OK\"", "tap home_settings_btn"); // stored: a new Settings screen shows it
        assertEquals("Activate account", d.text("tv_deactivate_account"));

        String token = me().token; // a failed reply flips nothing
        me().token = "stale";
        // With a stale token the server refuses, and both the label and the stored value stay as
        // they were.
        steps("tap deactivate_acc", "tap \"Yes\"");
        assertEquals("Activate account", d.text("tv_deactivate_account"));
        assertEquals("false", d.pref("activate_acc"));
        me().token = token;
        d.step("tap deactivate_acc");
        // The dialog text follows the current state: a deactivated account is asked about
        // activating.
        assertEquals("Do you really want to activate your account?", dialogMessage());
        d.step("tap \"Yes\"");
        assertEquals("Deactivate account", d.text("tv_deactivate_account"));
        assertFalse(d.find("deacImgBtn", false).isSelected());
        assertEquals("true", d.pref("activate_acc"));
        assertTrue(me().active);
    }

    /** Each in-app result code shows its message; only 50007 (consumed) reaches the server. */
    @Test
    public void inAppResultCodesShowTheirMessages() {
        // Only the servers start and RechargeNow opens directly, with no user signed up.
        d.quiet = true;
        d.startServers();
        d.open("RechargeNow", new HashMap<>());
        Activity a = d.current();
        ShadowToast.reset(); // (no user here: a request to the server would answer with a toast)
        // Each pair is a result code and the dialog text it must produce; 50007 is covered by the
        // paid-pack test, and 42 stands for a code with no message of its own.
        String[][] codes = {{"50001", "Please setup your app Base 64 KEY for InApp Purchase."},
                {"50002", "Your application package name can not start with com.example"},
                {"50003", "Your devices does not support inapp purchase."}, {"50004", "Error is occured in purchasing."},
                {"50006", "You have successfully purchase call_inapp_50 product."},
                {"50008", "You have failed to consume call_inapp_50 product."},
                {"50009", "Your devices does not support subscription."},
                {"50010", "Your subsription is continue for id call_inapp_50 product."}, {"42", "Error is occured 42"}};
        for (String[] c : codes) {
            Intent data = new Intent().putExtra("INAPP_SKU_ID", "call_inapp_50").putExtra("response_code", Integer.parseInt(c[0]));
            result(a, Activity.RESULT_OK, data);
            assertEquals(c[1], dialogMessage());
            d.step("tap \"OK\"");
        }
        // A cancelled result must show neither a dialog nor a toast.
        result(a, Activity.RESULT_CANCELED, null);
        assertNull(d.dialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private void result(Activity a, int code, Intent data) { // InAppActivity's answer to request 101
        // Calls the protected onActivityResult by reflection, as if InAppActivity had returned,
        // then lets queued work run.
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 101),
                ReflectionHelpers.ClassParameter.from(int.class, code), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        d.settle();
    }

    /** Paid (50007): every pack adds its credits on the server and in the app, and its reply stays with RechargeNow. */
    @Test
    public void everyPaidPackAddsItsCreditsOnServerAndApp() {
        home();
        StorePaid.set(true);
        steps("tap home_settings_btn", "tap \"Recharge now\"");
        int total = 100;
        // Each pack is coins, product id and price in Rs, so the last history entry reads for
        // example "500 Rs60".
        String[][] packs = {{"500", "call_inapp_50", "60"}, {"1100", "call_inapp_100", "120"},
                {"1800", "call_inapp_150", "190"}, {"2500", "call_inapp_200", "250"}};
        for (String[] p : packs) {
            steps("tap \"" + p[0] + " coins\"", "tap buy_now");
            assertEquals("You have successfully consumed " + p[1] + " product.", dialogMessage());
            d.step("tap \"OK\"");
            // Credits add up from the 100 at sign-up: 600, 1700, 3500, then 6000.
            total += Integer.parseInt(p[0]);
            assertEquals(total, me().credits);
            User.Credit c = me().history.get(me().history.size() - 1);
            assertEquals(p[0] + " Rs" + p[2], c.credit + " " + c.currency + c.amount);
            assertNotNull(c.orderId);
            // The app's stored credits must match the server's total after each pack.
            assertEquals(String.valueOf(total), d.pref("credits"));
            assertEquals("Your recharge is successful", d.toast());
        }
        // The recharge reply must be handled only by RechargeNow; the call-extension toast would
        // mean the home screen handled it too.
        assertFalse("a reply reached home as a call extension", ShadowToast.showedToast("Your call has been extended."));
    }
}
