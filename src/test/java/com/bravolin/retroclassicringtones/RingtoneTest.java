/*
 * Tests how the two sound screens set a bundled sound as the phone's ringtone, notification or
 * alarm sound, under Robolectric. Each test taps a screen's buttons and then reads back shared
 * device state: the external storage directory, the media provider's audio table, the default
 * sound uris in settings and the latest toast. A successful set leaves a byte-for-byte copy of the
 * raw sound, exactly one media row for it, that row as the default for the tapped type, and a
 * success toast. When storage permission or write-settings access is refused, the helpers check
 * that no copy and no default was left behind.
 */
package com.bravolin.retroclassicringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.bravolin.retroclassicringtones.stubs.DeviceStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Application app;

    @Before
    public void setUp() {
        // Registers playback info for both raw sounds and the "media" provider; this must happen
        // before any screen is opened.
        DeviceStandIns.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void ringtoneNotificationAndAlarmEachSetTheScreensSoundWithOneMediaRow() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Silent mode is checked again at the end, which shows that setting sounds leaves the
        // ringer mode alone.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertSetTwice(Start.launch(old_phone13.class).get(), R.id.ringtone, RingtoneManager.TYPE_RINGTONE, R.raw.ring13, "ring13.mp3");
        assertSetTwice(Start.launch(old_phone14.class).get(), R.id.notification, RingtoneManager.TYPE_NOTIFICATION, R.raw.ring14, "ring14.mp3");
        // The alarm reuses ring14.mp3 right after the notification did, so onlyRow's count of one
        // shows that a repeat set replaces the row instead of adding another.
        assertSetTwice(Start.launch(old_phone14.class).get(), R.id.alarm, RingtoneManager.TYPE_ALARM, R.raw.ring14, "ring14.mp3");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void withoutStoragePermissionEachTapAsksForItAndOnlyAGrantSetsTheLastTappedType() {
        // Storage is not granted here, so each tap asks for permission instead of writing.
        Activity screen = Start.launch(old_phone13.class).get();
        SoundScreenTest.button(screen, R.id.notification).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(1, first.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Even with a rationale flagged, the next tap must still raise a new request with code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        SoundScreenTest.button(screen, R.id.alarm).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotSame(first, request);
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // An empty result array, as for a cancelled request, must set nothing, just like a denial.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[0]);
        assertNothingSet("ring13.mp3");

        // The grant is made in the shadow as well as in the result array, so both report that
        // storage is writable.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Only the last tapped type is applied: the alarm gets ring13, and the notification stays
        // unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(onlyRow("ring13.mp3"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsAccessATapOpensTheSystemScreenAndSetsNothing() {
        // MODE_ERRORED for OP_WRITE_SETTINGS means the app lacks write-settings access, even
        // though storage is granted.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity screen = Start.launch(old_phone14.class).get();
        SoundScreenTest.button(screen, R.id.ringtone).performClick();
        assertOpensWriteSettings(screen);
        // A storage grant arriving later must send the user to the settings screen again, not
        // write anything.
        screen.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertOpensWriteSettings(screen);
        assertNothingSet("ring14.mp3");
    }

    /**
     * Taps twice, then checks the copy, its single media row with every column, the default uri
     * for type, and the toast.
     */
    private void assertSetTwice(Activity screen, int button, int type, int sound, String name) throws Exception {
        // A second tap must overwrite the same file and row; onlyRow fails if it left two rows.
        for (int tap = 0; tap < 2; tap++) {
            SoundScreenTest.button(screen, button).performClick();
        }
        File copy = new File(Environment.getExternalStorageDirectory(), name);
        try (InputStream raw = app.getResources().openRawResource(sound)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Uri row = onlyRow(name);
        // The provider ignores the uri and queries the whole table, so the _id selection is what
        // narrows the result to this row.
        try (Cursor values = app.getContentResolver().query(row, null, "_id = ?", new String[] {row.getLastPathSegment()}, null)) {
            values.moveToFirst();
            assertEquals(copy.getAbsolutePath(), values.getString(values.getColumnIndexOrThrow("_data")));
            // The title is the file name without its extension, so "ring14.mp3" gives "ring14".
            assertEquals(name.replace(".mp3", ""), values.getString(values.getColumnIndexOrThrow("title")));
            assertEquals("audio/mp3", values.getString(values.getColumnIndexOrThrow("mime_type")));
            assertEquals(copy.length(), values.getLong(values.getColumnIndexOrThrow("_size")));
            assertEquals(app.getString(R.string.app_name), values.getString(values.getColumnIndexOrThrow("artist")));
            for (String flag : new String[] {"is_ringtone", "is_notification", "is_alarm", "is_music"}) {
                // The flag name is the failure message, so a failure names the column; only
                // is_music must be 0.
                assertEquals(flag, flag.equals("is_music") ? 0 : 1, values.getInt(values.getColumnIndexOrThrow(flag)));
            }
        }
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals("sound set successfully", ShadowToast.getTextOfLatestToast());
    }

    /** The uri of the one media row for the copy named, failing where there are none or several. */
    private Uri onlyRow(String name) {
        // The path is built the same way as the copy's path, so it matches the _data value the app
        // stored.
        String path = new File(Environment.getExternalStorageDirectory(), name).getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        try (Cursor rows = app.getContentResolver().query(table, new String[] {"_id"}, "_data = ?", new String[] {path}, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // The row uri is the table uri with the row's _id appended, which is the form the
            // default-sound settings are compared against.
            return ContentUris.withAppendedId(table, rows.getLong(0));
        }
    }

    /**
     * Checks that no copy exists and that all three default types are still null.
     */
    private void assertNothingSet(String name) {
        assertFalse(new File(Environment.getExternalStorageDirectory(), name).exists());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /**
     * getNextStartedActivity consumes the intent, so a second call passes only if the screen
     * started the settings activity again; with no intent, next is null and the test fails.
     */
    private static void assertOpensWriteSettings(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
        assertEquals(Uri.parse("package:com.bravolin.retroclassicringtones"), next.getData());
    }
}
