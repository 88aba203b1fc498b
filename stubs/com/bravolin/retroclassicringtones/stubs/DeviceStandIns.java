// Stand-in set-up, not app code: gives Robolectric, the app's host here, what a device would have
// for the two sound screens. The start and the tests call install() before opening a screen.
package com.bravolin.retroclassicringtones.stubs;

import com.bravolin.retroclassicringtones.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class DeviceStandIns {
    /** Length in ms that the media player reports for each bundled sound, as long as the sounds are. */
    public static final int SOUND_MS = 1000;

    private DeviceStandIns() {
    }

    /** Lets MediaPlayer.create open ring13 and ring14, and puts MediaStoreProvider behind "media". */
    public static void install() {
        for (int sound : new int[] {R.raw.ring13, R.raw.ring14}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.bravolin.retroclassicringtones/" + sound),
                    new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
