/*
 * Runs a shake-to-answer fortune ball screen: a tap on the ball, or an accelerometer reading that
 * passes a filtered threshold, picks a random answer from a string array, vibrates and, if sound
 * is on, plays a matching raw clip. Default shared preferences hold the state that the handlers,
 * lifecycle methods and CookieReceiver share: the sound switch, a stop counter, the rating choice,
 * a count of "later" taps and the last visit time. Each onStop bumps the counter, records the
 * visit and arms an hourly alarm for CookieReceiver. After enough stops the rating panel replaces
 * the ball, and onBackPressed may show an interstitial ad once the rating state allows it.
 */
package net.talvoza.ball;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.fabric.sdk.android.Fabric;

import java.util.Random;

/**
 * Only one of ballLayout and ratingLayout is visible at a time; togglePanels switches them.
 */
public class MainActivity extends AppCompatActivity {

    //SensorEventManager for tracking if user shake phone
    private SensorManager mSensorManager;
    // Acceleration apart from gravity
    private float mAccel = 0;
    /**
     * Both readings start at gravity, so a phone lying still gives a delta near zero on the first
     * sensor event instead of a spike of about 9.8.
     */
    private float mAccelCurrent = SensorManager.GRAVITY_EARTH;
    private float mAccelLast = SensorManager.GRAVITY_EARTH;

    private SensorEventListener mSensorListener;


    /**
     * Values stored under RATE_IS_DONE; a missing key reads as RATE_LATER, so a user who never
     * answered is treated the same as one who chose Later.
     */
    private static final int RATE_CANCEL = 0;
    private static final int RATE_LATER = 1;
    private static final int RATE_OK = 2;
    private String[] ballArray;
    private RelativeLayout ballLayout;
    private TextView fortuneText;
    private LinearLayout ratingLayout;
    private InterstitialAd mInterstitialAd;
    /**
     * Static, so one player is shared by all instances of this activity; wasShaken releases the
     * previous one before creating the next.
     */
    private static MediaPlayer mediaPlayer;
    private ImageView soundIcon;
    private final String SHARED_FILE = "MagicBall";
    /**
     * Blocks new answers while a clip plays; it is set back to true on completion, on error, when
     * sound is off, when sound is switched, and in onPause.
     */
    private boolean canNewShake = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "Roboto.ttf");

        ballArray = getResources().getStringArray(R.array.magic_ball);
        ballLayout = (RelativeLayout) findViewById(R.id.ball_layout);
        fortuneText = (TextView) findViewById(R.id.textView);
        ratingLayout = (LinearLayout) findViewById(R.id.ratingLayout);

        TextView rateNo = (TextView) findViewById(R.id.rateNo);
        TextView rateLater = (TextView) findViewById(R.id.rateLater);
        TextView rateOk = (TextView) findViewById(R.id.rateOk);

        ballLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wasShaken();
            }
        });


        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Show rating layout when rate counter is more than 10 and rating was postponed
        if (mSettings.getInt(RATE_COUNTER, 0) > 10 && mSettings.getInt(RATE_IS_DONE, RATE_LATER) == RATE_LATER) {
            // Passing false shows the rating panel and hides the ball. The counter rises once per
            // onStop, so the panel first appears on the launch after the eleventh stop.
            togglePanels(false);
        } else {
            togglePanels(true);
        }

        rateOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to Google Play page
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=net.talvoza.magicball"));
                // Falls back to the web page when no installed app handles the market scheme, so
                // startActivity has a target.
                if (intent.resolveActivity(getPackageManager()) == null)
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.talvoza.magicball"));
                startActivity(intent);
                // Remember the user's choice
                setRatting(RATE_OK);
                // Send event on analytic
                GAnalistics.getInstance(MainActivity.this).trackEvent("Rating", "Ok");
                togglePanels(true);
            }
        });

        rateNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remember the user's choice
                setRatting(RATE_CANCEL);
                // Send event on analytic
                GAnalistics.getInstance(MainActivity.this).trackEvent("Rating", "No");
                togglePanels(true);
            }
        });

        rateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remember the user's choice
                setRatting(RATE_LATER);
                // Resetting the counter to 0 means the panel returns only after another eleven
                // stops; setRattingCount also counts this Later tap for onBackPressed.
                setRattingCount(0);
                GAnalistics.getInstance(MainActivity.this).trackEvent("Rating", "Later");
                togglePanels(true);
            }
        });

        soundIcon = (ImageView) findViewById(R.id.sound);
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSound();
                // Stopping a clip mid-play never fires its completion listener, so canNewShake is
                // reset here by hand.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                    canNewShake = true;
                }

                setSoundIcon();
            }
        });

        View closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.onBackPressed();
            }
        });

        View shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GAnalistics.getInstance(MainActivity.this).trackEvent("share", "");

                StringBuilder builderHead;
                StringBuilder builderBody;

                builderHead = new StringBuilder("");
                // The subject is the app name plus a space; the body is the app name and a colon,
                // the current answer in quotes, then the store link, separated by blank lines.
                builderHead.append(MainActivity.this.getResources().getString(R.string.app_name)).append(" ");


                builderBody = new StringBuilder("");
                builderBody
                        .append(MainActivity.this.getResources().getString(R.string.app_name))
                        .append(" ")
                        .append(":").append("\n\n");
                builderBody.append("\"").append(fortuneText.getText().toString()).append("\"").append("\n\n");

                builderBody.append("https://play.google.com/store/apps/details?id=net.talvoza.magicball");


                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, builderHead.toString());
                intent.putExtra(Intent.EXTRA_TEXT, builderBody.toString());
                startActivity(Intent.createChooser(intent, "Share"));

            }
        });

        View moreApp = findViewById(R.id.apps);
        moreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAnalistics.getInstance(MainActivity.this).trackEvent("apps", "");
                // The intent is built with the application context but started from the activity.
                MainActivity.this.startActivity(getStoreDeveloperIntent(MainActivity.this.getApplicationContext()));
            }


        });

        // Detect shakes from accelerometer readings
        mSensorListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // The magnitude of the acceleration vector is compared with the previous one;
                // delta is the change in total acceleration.
                mAccelLast = mAccelCurrent;
                mAccelCurrent = (float) Math.sqrt(x * x + y * y + z
                        * z);
                float delta = mAccelCurrent - mAccelLast;
                // Each reading keeps 90% of the old value and adds the new delta. Example: at rest
                // near 9.8, a jump to 25 gives delta 15.2 and mAccel 15.2, above 14, so it fires;
                // dropping back to 9.8 gives 13.7 minus 15.2, about -1.5.
                mAccel = mAccel * 0.9f + delta; // perform low-cut filter
                if (mAccel > 14) {
                    // Many readings can pass 14 in one shake, but wasShaken ignores calls while
                    // canNewShake is false, although each such reading is still sent as an
                    // analytics event.
                    wasShaken();
                    GAnalistics.getInstance(MainActivity.this).trackEvent("Magic ball",
                            "Hard shake");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // Setup SensorEventManager for SENSOR_ACCELEROMETER
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The listener is also registered again in onResume, and it is removed in onStop and
        // onDestroy.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        // The icon is drawn from the stored switch, which defaults to on when never set.
        setSoundIcon();
    }

    /**
     * Returns a view intent for the publisher's store search, or for the publisher's web page
     * when no app opens store links. The caller starts it.
     */
    public static Intent getStoreDeveloperIntent(Context context) {
        Intent intent;

        try{
            intent =  new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:Sample+Apps+Publisher"));
            // resolveActivity returns null when nothing can open the market link; throwing here
            // sends that case into the same catch as a real ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) == null)
                throw new ActivityNotFoundException();

        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps+Publisher"));
        }

        return intent;
    }

    private void switchSound(){
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Default true matches setSoundIcon and wasShaken, so sound starts on before the first
        // switch.
        boolean switcherState = mSettings.getBoolean("SoundSwitcher", true);
        mSettings.edit().putBoolean("SoundSwitcher", !switcherState).apply();

    }

    /**
     * Called from onStop. LastVisit written here is what CookieReceiver compares against its
     * 48-hour limit.
     */
    private void incrementRattingCount() {
        // Initzalized shared preferences
        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Get counter of visit app
        int counter = mSettings.getInt(RATE_COUNTER, 0);
        // Incremente current visit counter
        mSettings.edit()
                .putInt(RATE_COUNTER, counter + 1)
                .putLong("LastVisit", System.currentTimeMillis())
                .apply();

    }

    /**
     * Only the Later handler calls this; counterLater never goes down, and onBackPressed reads it
     * to decide on the ad.
     */
    private void setRattingCount(int count) {
        // Initzalized shared preferences
        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Get current counter laters from SharedPreferencies
        int counterLater = mSettings.getInt("counterLater", 0);
        // Set rating counter to the given value and increment counter later
        mSettings.edit()
                .putInt(RATE_COUNTER, count)
                .putInt("counterLater", counterLater + 1)
                .apply();
    }

    /**
     * The same keys are read in onCreate and onBackPressed, so the panel and the ad check share
     * one rating state.
     */
    private static final String RATE_IS_DONE = "RateIsDone_v2";
    private static final String RATE_COUNTER = "RateCounter_v2";

    private void setRatting(int yesOrNestOrLater) {
        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Stores RATE_OK, RATE_CANCEL or RATE_LATER; once Ok or No is stored, onCreate never shows
        // the rating panel again.
        mSettings.edit().putInt(RATE_IS_DONE, yesOrNestOrLater).apply();
    }

    private void setSoundIcon()
    {
        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean soundState = mSettings.getBoolean("SoundSwitcher", true);

        if (soundState)
            soundIcon.setImageResource(R.mipmap.ic_volume_up_white_48dp);
        else
            soundIcon.setImageResource(R.mipmap.ic_volume_off_white_48dp);

    }

    private void requestNewInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The request is marked for child-directed treatment before it is loaded.
        AdRequest adRequest = new AdRequest.Builder()
                .tagForChildDirectedTreatment(true)
                .build();
        // Loading runs in the background; onBackPressed shows the ad only when isLoaded reports
        // true.
        mInterstitialAd.loadAd(adRequest);
    }

    private void wasShaken() {
        // Cleared at once so taps and sensor readings arriving during the vibration or clip are
        // ignored.
        if (canNewShake) {

            canNewShake = false;

            // Vibrate when shaking
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Duration in milliseconds.
            vibrator.vibrate(500);

            // Set random answer
            int randomNumber = new Random().nextInt(ballArray.length);
            // nextInt yields 0 to length-1, so any array entry can be chosen and the index is also
            // used to pick the clip.
            fortuneText.setText(ballArray[randomNumber]);

            SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean soundState = mSettings.getBoolean("SoundSwitcher", true);

            // With sound off no clip will finish, so the lock is lifted right away.
            if (!soundState)
                canNewShake = true;
            else {

                // Play the sound matching the chosen answer
                int mp3ID = getResources().getIdentifier("s" + randomNumber, "raw", getPackageName());
                // The old player is released before the field is overwritten so its resources are
                // freed.
                if (mediaPlayer != null)
                    mediaPlayer.release();
                // The clip name is "s" plus the answer index; for index 3 the lookup is the raw
                // resource s3.
                mediaPlayer = MediaPlayer.create(this, mp3ID);

                // The lock is lifted when playback ends, allowing the next shake.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        canNewShake = true;
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false tells MediaPlayer the error was not handled, so the
                        // completion listener is also called.
                        canNewShake = true;
                        return false;
                    }
                });
                  mediaPlayer.start();

            }
        }
    }

    /**
     * True shows the ball and hides the rating panel; false does the reverse.
     */
    private void togglePanels(boolean isContentVisible) {
        if (isContentVisible) {
            ratingLayout.setVisibility(View.GONE);
            ballLayout.setVisibility(View.VISIBLE);
        } else {
            ratingLayout.setVisibility(View.VISIBLE);
            ballLayout.setVisibility(View.GONE);
        }

    }

    private void startCookieReciver(){

        // The same intent and request code give a matching PendingIntent each time, so calling
        // this again replaces the earlier alarm instead of adding another.
        Intent intentAlarm = new Intent(this, CookieReceiver.class);

        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(this, 0, intentAlarm, 0);

        AlarmManager m = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP with the current time fires about now and then roughly every hour, waking the
        // device; the receiver decides whether to notify.
        m.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR,
                pendingIntent);

    }
    @Override
    public void onStop() {

        // Counting and recording the visit on each stop drives both the rating panel and the
        // reminder timing.
        incrementRattingCount();
        startCookieReciver();
        // Stops shake detection while the activity is not visible.
        mSensorManager.unregisterListener(mSensorListener);
        super.onStop();
    }


    @Override
    public void onPause() {
        // Any playing clip is cut off and the lock reset, since its completion callback will not
        // run.
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            canNewShake = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
            super.onResume();
        // Prepares the clip of index 0, and this player is the one that the next wasShaken
        // releases.
        int mp3ID = getResources().getIdentifier("s" + 0, "raw", getPackageName());
        mediaPlayer = MediaPlayer.create(this, mp3ID);
        // Start reading sensor manager (Shaky)
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // A fresh ad is requested on every resume, replacing the previous InterstitialAd object.
        requestNewInterstitial();
    }

    @Override
    public void onDestroy() {
        // Remove sensor reader
        mSensorManager.unregisterListener(mSensorListener);
        // The listener was already removed in onStop; removing it again here is harmless.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(this);

        // clickedRate is true only after Ok or No. The ad shows after either choice, or once
        // Later has been pressed at least twice.
        boolean clickedRate = (mSettings.getInt(RATE_IS_DONE, RATE_LATER) != RATE_LATER);
        // Incremented once per Later tap in setRattingCount.
        int counterLater = mSettings.getInt("counterLater", 0);

        // The ad is shown only when loaded; the activity still closes through super.onBackPressed
        // either way.
        if (mInterstitialAd.isLoaded() && (clickedRate  || counterLater > 1) ){
            mInterstitialAd.show();
        }
        super.onBackPressed();

    }
}
