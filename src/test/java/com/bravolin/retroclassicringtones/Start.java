package com.bravolin.retroclassicringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.SeekBar;

import com.bravolin.retroclassicringtones.stubs.DeviceStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: finds the launcher entries of the manifest,
 * opens each screen as the launcher does and prints what it shows. Surefire's test run leaves it
 * out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        DeviceStandIns.install();
        for (Intent entry : launcherIntents()) {
            Activity screen = launch(Class.forName(entry.getComponent().getClassName()).asSubclass(Activity.class)).get();
            SeekBar bar = screen.findViewById(R.id.music_control);
            System.out.println(screen.getLocalClassName() + ": volume bar " + bar.getProgress() + " of " + bar.getMax());
            for (int id : new int[] {R.id.button3, R.id.button2, R.id.ringtone, R.id.notification, R.id.alarm}) {
                Button button = screen.findViewById(id);
                System.out.println("  [" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
            }
        }
    }

    /** The intents that a launcher sends, one for each launcher entry of the manifest. */
    static List<Intent> launcherIntents() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Intent> entries = new ArrayList<>();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            entries.add(new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
        }
        return entries;
    }

    /** Opens a screen through its launcher entry, up to resumed. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        for (Intent entry : launcherIntents()) {
            if (entry.getComponent().getClassName().equals(screen.getName())) {
                return Robolectric.buildActivity(screen, entry).setup();
            }
        }
        throw new IllegalStateException(screen.getName() + " has no launcher entry");
    }
}
