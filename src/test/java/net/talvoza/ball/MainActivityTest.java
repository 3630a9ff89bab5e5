/*
 * Robolectric tests that drive MainActivity through its lifecycle and views and check what it
 * does: the answer text, vibration, sounds through ShadowMediaPlayer, the sound switch and its
 * preference, shake detection from a fake accelerometer, share and store intents, the rating
 * prompt, visit counting and the hourly CookieReceiver alarm. setUp installs the media and sensor
 * fakes before any activity is built, and each test builds fresh activities with launch or visits.
 * Analytics is checked indirectly, by polling the SDK's log in assertEventSent, which
 * CookieReceiverTest also uses.
 */
package net.talvoza.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled by the create listener in setUp with every player the activity makes, in creation
     * order, so the last element is the most recent sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Context context;
    private SharedPreferences prefs;
    private SensorManager sensors;

    @Before
    public void setUp() {
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        // Every media source reports a 100 ms duration with no preparation delay, so a started
        // sound ends once the main looper has advanced about 100 ms; the tests that idle 200 ms
        // rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor finds this accelerometer, and launcherOpensTheBallScreen expects the
        // activity to register exactly one listener with the manager.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The analytics SDK logs each hit that it is asked to deliver, on its own thread. */
    static void assertEventSent(String category, String action) throws InterruptedException {
        // For category Rating and action Ok the searched text is "ea=Ok, ec=Rating,"; with an
        // empty action it is just "ec=share,", and the trailing comma keeps it from matching a
        // longer category name.
        String hit = (action.isEmpty() ? "" : "ea=" + action + ", ") + "ec=" + category + ",";
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all, because the log line
        // may appear after the triggering call has returned.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.startsWith("Hit delivery requested") && item.msg.contains(hit)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no analytics event " + hit);
    }

    private MainActivity launch() {
        // setup runs create, start, resume and visible, so the views are laid out and the sensor
        // listener is registered before the test touches them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void visits(int count) {
        for (int i = 0; i < count; i++) {
            // Each full run through stop counts one visit;
            // everyStopCountsAVisitAndSetsTheHourlyAlarm expects two runs to leave RateCounter_v2
            // at 2.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
    }

    /** Installs an app that opens view links of the given scheme. */
    private void installApp(String scheme) {
        // Lets resolveActivity find a viewer for ACTION_VIEW links of this scheme; the store tests
        // install a market or an https viewer to decide which kind of link the activity opens.
        ComponentName app = new ComponentName("app." + scheme, "Viewer");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, links);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clears the answer text, taps the ball and tells whether a new answer came. */
    private boolean tapAnswers(MainActivity activity) {
        TextView answer = activity.findViewById(R.id.textView);
        // Blanked first so that an unchanged answer cannot pass for a new one: if the tap is
        // ignored, the text stays empty, and the empty string is not in the array.
        answer.setText("");
        click(activity, R.id.ball_layout);
        return answers().contains(answer.getText().toString());
    }

    private List<String> answers() {
        return Arrays.asList(context.getResources().getStringArray(R.array.magic_ball));
    }

    private static int iconOf(MainActivity activity) {
        // Gives the mipmap resource the sound icon was loaded from, which tells the on and off
        // icons apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.sound)).getDrawable()).getCreatedFromResId();
    }

    private static boolean promptShown(MainActivity activity) {
        // The prompt counts as shown only when the rating layout is visible and the ball layout is
        // gone, so both views must change together.
        return activity.findViewById(R.id.ratingLayout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.ball_layout).getVisibility() == View.GONE;
    }

    @Test
    public void launcherOpensTheBallScreen() {
        // Kept from before launch because the activity is expected to replace Typeface.SERIF with
        // the Roboto asset font, so the reference must differ afterwards.
        Typeface serif = Typeface.SERIF;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Checks that the manifest makes MainActivity the launcher entry before launching it with
        // that same intent.
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertFalse(promptShown(activity));
        assertEquals(context.getString(R.string.ask),
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(R.mipmap.ic_volume_up_white_48dp, iconOf(activity));
        assertNotSame(serif, Typeface.SERIF);
        assertEquals("Roboto.ttf", shadowOf(Typeface.SERIF).getFontDescription().getFamilyName());
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void tapVibratesAnswersAndPlaysTheAnswersSound() throws Exception {
        MainActivity activity = launch();

        assertTrue(tapAnswers(activity));

        // The shadow vibrator keeps the duration of the last vibrate call, and a tap is expected
        // to vibrate for 500 ms.
        assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        String answer = ((TextView) activity.findViewById(R.id.textView)).getText().toString();
        ShadowMediaPlayer sound = players.get(players.size() - 1);
        // The raw sounds follow the order of the magic_ball array: an answer at index 3 must play
        // R.raw.s3, found by reflection on the generated R.raw class.
        assertEquals(R.raw.class.getField("s" + answers().indexOf(answer)).getInt(null), sound.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
    }

    @Test
    public void noNewAnswerUntilTheSoundEndsOrTheScreenIsLeft() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertTrue(tapAnswers(activity));

        // Right after a tap the 100 ms sound is still playing, so a second tap must leave the
        // blanked text empty.
        assertFalse(tapAnswers(activity));
        // Advancing the looper 200 ms lets the 100 ms sound complete, which frees the ball for the
        // next tap.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(tapAnswers(activity));

        // Pausing and resuming must also free the ball, even though the sound started by the last
        // tap was never allowed to finish.
        screen.pause().resume();
        assertTrue(tapAnswers(activity));
    }

    @Test
    public void soundSwitchStopsTheSoundAndAnswersComeSilently() {
        MainActivity activity = launch();
        tapAnswers(activity);
        ShadowMediaPlayer playing = players.get(players.size() - 1);

        // Turning the sound off must stop the player that is still running and store false under
        // SoundSwitcher.
        click(activity, R.id.sound);

        assertFalse(prefs.getBoolean("SoundSwitcher", true));
        assertEquals(ShadowMediaPlayer.State.STOPPED, playing.getState());
        assertEquals(R.mipmap.ic_volume_off_white_48dp, iconOf(activity));
        // Two back-to-back taps both answer and the player count stays the same, so silent answers
        // neither create players nor wait for a sound.
        int created = players.size();
        assertTrue(tapAnswers(activity));
        assertTrue(tapAnswers(activity));
        assertEquals(created, players.size());

        click(activity, R.id.sound);
        assertTrue(prefs.getBoolean("SoundSwitcher", false));
        assertEquals(R.mipmap.ic_volume_up_white_48dp, iconOf(activity));
    }

    @Test
    public void hardShakeAnswersAndSteadyPhoneDoesNot() throws Exception {
        MainActivity activity = launch();
        TextView answer = activity.findViewById(R.id.textView);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Twenty readings of resting gravity, (0, 0, 9.8), must leave the prompt text in place,
        // while the single reading of 30 on the z axis below counts as a hard shake.
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        }
        assertEquals(context.getString(R.string.ask), answer.getText().toString());

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 30}).build());
        assertTrue(answers().contains(answer.getText().toString()));
        assertEventSent("Magic ball", "Hard shake");
    }

    @Test
    public void shareSendsTheAppNameAndTheAnswer() throws Exception {
        MainActivity activity = launch();
        tapAnswers(activity);

        click(activity, R.id.share);

        // The chooser wraps the actual send intent, which is read back from its EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String answer = ((TextView) activity.findViewById(R.id.textView)).getText().toString();
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must start with the app name and hold the shown answer in double quotes; the
        // assertion message prints the text on failure.
        assertTrue(text, text.startsWith(context.getString(R.string.app_name)) && text.contains("\"" + answer + "\""));
        assertEventSent("share", "");
    }

    @Test
    public void moreAppsOpensThePublishersStoreSearch() throws Exception {
        // With a market viewer installed, the activity is expected to open the market search link
        // rather than the web page.
        installApp("market");
        MainActivity activity = launch();

        click(activity, R.id.apps);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:Sample+Apps+Publisher", store.getDataString());
        assertEventSent("apps", "");
    }

    @Test
    public void storeLinksOpenTheWebWithoutAStoreApp() {
        installApp("https");
        // Makes startActivity throw when nothing resolves the intent, so here only https links can
        // open; a market link would fail the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Eleven stopped visits make the next launch show the rating prompt, so its rateOk button
        // is visible and can be clicked.
        visits(11);
        MainActivity activity = launch();

        click(activity, R.id.apps);
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Apps+Publisher",
                shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, R.id.rateOk);
        assertEquals("https://play.google.com/store/apps/details?id=net.talvoza.magicball",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeActsAsBack() {
        MainActivity activity = launch();

        click(activity, R.id.close);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptAfterMoreThanTenStopsUntilOkOrNo() throws Exception {
        installApp("market");
        // Runs the same flow for each choice after clearing prefs: ten visits keep the prompt
        // hidden, the eleventh shows it, either choice hides it, and it stays hidden after one
        // more visit.
        for (int choice : new int[] {R.id.rateOk, R.id.rateNo}) {
            prefs.edit().clear().commit();
            visits(10);
            assertFalse(promptShown(launch()));
            visits(1);
            MainActivity activity = launch();
            assertTrue(promptShown(activity));

            click(activity, choice);

            assertFalse(promptShown(activity));
            Intent store = shadowOf(activity).getNextStartedActivity();
            if (choice == R.id.rateOk) {
                assertEquals("market://details?id=net.talvoza.magicball", store.getDataString());
                assertEventSent("Rating", "Ok");
            } else {
                // No must start nothing, unlike Ok, which opens the app's market page.
                assertNull(store);
                assertEventSent("Rating", "No");
            }
            visits(1);
            assertFalse(promptShown(launch()));
        }
    }

    @Test
    public void laterRestartsTheCount() throws Exception {
        visits(11);
        MainActivity activity = launch();

        // Later hides the prompt and restarts the count: ten more visits show nothing and the
        // eleventh shows it again, as from a fresh start.
        click(activity, R.id.rateLater);

        assertFalse(promptShown(activity));
        assertEventSent("Rating", "Later");
        visits(10);
        assertFalse(promptShown(launch()));
        visits(1);
        assertTrue(promptShown(launch()));
    }

    @Test
    public void everyStopCountsAVisitAndSetsTheHourlyAlarm() {
        long start = System.currentTimeMillis();

        visits(2);

        assertEquals(2, prefs.getInt("RateCounter_v2", 0));
        assertTrue(prefs.getLong("LastVisit", 0) >= start);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Two stops leave one alarm, so setting it again replaces the earlier one rather than
        // adding a second.
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_HOUR, scheduled.get(0).getIntervalMs());
        Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(CookieReceiver.class.getName(), intent.getComponent().getClassName());
        // Checks that the manifest declares the receiver, so the alarm's broadcast can actually be
        // delivered to it.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(intent, 0).size());
    }
}
