/*
 * Tests the playback controls of both sound screens under Robolectric. It checks the launcher
 * entries, the initial button and volume-bar state, the play and pause buttons that swap which one
 * is enabled, looping on completion, the volume bar writing the music volume, back stopping
 * playback, and the portrait lock. setUp sets the music volume to 6 so the bar's starting position
 * can be checked. The screen's player is read from its private mediaPlayer field by reflection.
 */
package com.bravolin.retroclassicringtones;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;

import com.bravolin.retroclassicringtones.stubs.DeviceStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundScreenTest {
    private AudioManager audio;

    @Before
    public void setUp() {
        DeviceStandIns.install();
        audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // With 6 set here, a bar progress of 6 shows that the bar starts at the current volume.
        audio.setStreamVolume(STREAM_MUSIC, 6, 0);
    }

    @Test
    public void eachLauncherEntryOpensItsScreenReadyToPlayItsOwnSound() {
        Set<String> entries = new HashSet<>();
        for (Intent entry : Start.launcherIntents()) {
            entries.add(entry.getComponent().getClassName());
        }
        // Exactly two launcher entries must exist, one for each screen.
        assertEquals(Set.of(old_phone13.class.getName(), old_phone14.class.getName()), entries);
        for (Activity screen : List.of(Start.launch(old_phone13.class).get(), Start.launch(old_phone14.class).get())) {
            // A fresh screen has play enabled and pause disabled.
            assertTrue(button(screen, R.id.button3).isEnabled());
            assertFalse(button(screen, R.id.button2).isEnabled());
            SeekBar bar = screen.findViewById(R.id.music_control);
            assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), bar.getMax());
            assertEquals(6, bar.getProgress());
            int sound = screen instanceof old_phone13 ? R.raw.ring13 : R.raw.ring14;
            // Each player must be loaded from its own raw resource uri, which matches the media
            // info registered in setUp.
            assertEquals(DataSource.toDataSource("android.resource://" + screen.getPackageName() + "/" + sound),
                    shadowOf(player(screen)).getDataSource());
        }
    }

    @Test
    public void playStartsTheSoundAndStartsItAgainEachTimeItCompletes() {
        Activity screen = Start.launch(old_phone14.class).get();
        button(screen, R.id.button3).performClick();
        assertFalse(button(screen, R.id.button3).isEnabled());
        assertTrue(button(screen, R.id.button2).isEnabled());
        for (int round = 0; round < 2; round++) {
            // Advancing by one sound length completes playback; STARTED after each of two rounds
            // (2000 ms in all) shows that completion starts the sound again.
            ShadowLooper.idleMainLooper(DeviceStandIns.SOUND_MS, TimeUnit.MILLISECONDS);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(screen)).getState());
        }
    }

    @Test
    public void pausePausesTheSoundAndSwapsTheButtonsBack() {
        Activity screen = Start.launch(old_phone13.class).get();
        button(screen, R.id.button3).performClick();
        button(screen, R.id.button2).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player(screen)).getState());
        assertTrue(button(screen, R.id.button3).isEnabled());
        assertFalse(button(screen, R.id.button2).isEnabled());
    }

    @Test
    public void movingTheVolumeBarSetsTheMusicVolume() {
        Activity screen = Start.launch(old_phone14.class).get();
        ((SeekBar) screen.findViewById(R.id.music_control)).setProgress(11);
        assertEquals(11, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void backStopsTheSound() {
        Activity screen = Start.launch(old_phone13.class).get();
        button(screen, R.id.button3).performClick();
        // Back is sent as a down event and then an up event, as a key press from the device
        // arrives.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player(screen)).getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theScreenAsksForPortraitAgainAfterAConfigurationChange() {
        ActivityController<old_phone14> controller = Start.launch(old_phone14.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        // A landscape request followed by a configuration change must end with portrait requested
        // again.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
    }

    /**
     * Also used by RingtoneTest to find the set buttons.
     */
    static Button button(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static MediaPlayer player(Activity screen) {
        // The tests depend on the field name mediaPlayer; renaming it in the screens breaks them.
        return ReflectionHelpers.getField(screen, "mediaPlayer");
    }
}
