/*
 * A single Robolectric test that plays a short session with the launcher activity. The media fake
 * gives every sound 100 ms, the manifest's launcher intent picks the activity class, taps go
 * through the ball layout's click handler, and the rendered decor view is saved before Back ends
 * the session. The last line reports whether Back made the activity finish.
 */
package net.talvoza.ball;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric is the phone, and this does the home screen's part. It launches the app,
 * taps the ball -Dtaps times (default 1), prints each answer, writes the screen to
 * target/screen.png and presses Back. Run it with: mvn -q test -Dtest=StartApp -Dtaps=3
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolves the launcher activity by name from the manifest, as a home screen would,
        // instead of naming MainActivity.
        String name = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                launch).setup().get();

        TextView answer = activity.findViewById(R.id.textView);
        // Integer.getInteger reads the taps system property and uses 1 when it is missing or not a
        // number; 0 or less means no taps.
        for (int i = 0; i < Integer.getInteger("taps", 1); i++) {
            activity.findViewById(R.id.ball_layout).performClick();
            System.out.println("Answer: " + answer.getText());
            // Idles 200 ms so the 100 ms answer sound ends; otherwise the next tap would be
            // ignored and print the same answer again.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }

        View screen = activity.getWindow().getDecorView();
        // The class-level NATIVE graphics mode makes drawing produce real pixels; the target
        // folder must exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.onBackPressed();
        System.out.println("Back pressed, finishing: " + activity.isFinishing());
    }
}
