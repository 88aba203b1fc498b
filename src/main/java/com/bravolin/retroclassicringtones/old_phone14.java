/*
 * Lets the user preview one bundled sound and install it as the default ringtone, notification or
 * alarm sound. onCreate connects a volume bar to the music stream, sets up a looping Play/Pause
 * pair, and wires three buttons that each record a ring_type before a permission gate. On API 23
 * and above, setRingtone runs only when storage permission is granted and the app may write system
 * settings. Otherwise the permission dialog or the system settings screen is shown. setRingtone
 * copies the raw sound to external storage, adds the copy to the media store and makes it the
 * chosen default. ring_type is shared between the buttons and the permission callback that may
 * call setRingtone later.
 */
package com.bravolin.retroclassicringtones;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class old_phone14 extends Activity {
    /**
     * Sent with every storage permission request. onRequestPermissionsResult acts only on results
     * that carry this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    public static int oneTimeOnly = 0;
    public Button alarm;
    private Button b1;
    private Button pauseButton;
    private Button playButton;
    private Button b4;
    private ImageView iv;
    ContentResolver mCr;
    private MediaPlayer mediaPlayer;
    public Button notification;
    public Button ringtone;
    private TextView tx1;
    private TextView tx2;
    private TextView tx3;
    private TextView txtRingtone;
    private double startTime = 0;
    private double finalTime = 0;
    private Handler myHandler = new Handler();
    private SeekBar music = null;
    private AudioManager mgr = null;
    /**
     * Tells setRingtone which default to replace. Because each button writes it before asking for
     * permission, a delayed grant installs for the last button tapped.
     */
    public int ring_type = RingtoneManager.TYPE_RINGTONE;
    /**
     * The copy goes to the external storage root under this fixed name, so each install overwrites
     * the file left by the last one.
     */
    private String fileName = "ring14.mp3";
    /**
     * Points at the raw sound the player also plays. setRingtone opens it through the content
     * resolver to copy its bytes.
     */
    private String soundUri = "android.resource://com.bravolin.retroclassicringtones/raw/ring14";

    /**
     * When posted to myHandler, it records the current playback position in milliseconds in
     * startTime and schedules itself again 100 ms later, repeating until removed.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            startTime = mediaPlayer.getCurrentPosition();
            myHandler.postDelayed(this, 100);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ring_page);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Assigned before initBar because initBar reads the stream maximum and current volume
        // through mgr.
        this.mgr =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.music =
                (SeekBar) findViewById(R.id.music_control);
        initBar(this.music, AudioManager.STREAM_MUSIC);
        mCr = getContentResolver();

        ringtone = (Button) findViewById(R.id.ringtone);
        notification = (Button) findViewById(R.id.notification);
        alarm = (Button) findViewById(R.id.alarm);
        pauseButton = (Button) findViewById(R.id.button2);
        playButton = (Button) findViewById(R.id.button3);
        // The player returned by MediaPlayer.create is already prepared, which is why the Play
        // handler can start it directly.
        mediaPlayer = MediaPlayer.create(this, R.raw.ring14);
        // Pause starts disabled because nothing is playing yet. After this, Pause and Play are always
        // toggled to opposite states.
        pauseButton.setEnabled(false);
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                old_phone14.this.mediaPlayer.start();
                old_phone14.this.pauseButton.setEnabled(true);
                old_phone14.this.playButton.setEnabled(false);
                // The completion listener starts the sound again, so playback loops until Pause
                // pauses it. Each tap on Play installs a new listener in place of the previous one.
                old_phone14.this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        old_phone14.this.mediaPlayer.start();
                        old_phone14.this.pauseButton.setEnabled(true);
                        old_phone14.this.playButton.setEnabled(false);
                    }
                });
            }
        });
        this.pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                old_phone14.this.mediaPlayer.pause();
                old_phone14.this.pauseButton.setEnabled(false);
                old_phone14.this.playButton.setEnabled(true);
            }
        });
        // ring_type is written first so that a setRingtone run triggered later from the permission
        // callback still sees it. On API 23+: without storage permission the dialog is shown; with
        // it but without settings access the settings page opens and nothing is installed until
        // the user taps again; with both the sound is installed. Older versions install directly.
        this.ringtone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                old_phone14.this.ring_type = RingtoneManager.TYPE_RINGTONE;
                if (Build.VERSION.SDK_INT >= 23) {
                    if (old_phone14.this.checkPermission()) {
                        if (Settings.System.canWrite(old_phone14.this)) {
                            old_phone14.this.setRingtone();
                        } else {
                            // The data URI narrows the settings page to this app. Returning from
                            // it does not restart the install.
                            old_phone14.this.startActivity(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:" + old_phone14.this.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        // Logged in both branches, whether the sound was installed or the settings
                        // page was opened.
                        Log.e("value","Permission already Granted, Now you can save image.");
                    } else {
                        old_phone14.this.requestPermission();
                    }
                } else {
                    old_phone14.this.setRingtone();
                    Log.e("value","Not required for requesting runtime permission");
                }
            }
        });
        // Follows the ringtone button's gate, with the notification default chosen.
        this.notification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                old_phone14.this.ring_type = RingtoneManager.TYPE_NOTIFICATION;
                if (Build.VERSION.SDK_INT >= 23) {
                    if (old_phone14.this.checkPermission()) {
                        if (Settings.System.canWrite(old_phone14.this)) {
                            old_phone14.this.setRingtone();
                        } else {
                            old_phone14.this.startActivity(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:" + old_phone14.this.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        Log.e("value","Permission already Granted, Now you can save image.");
                    } else {
                        old_phone14.this.requestPermission();
                    }
                } else {
                    old_phone14.this.setRingtone();
                    Log.e("value", "Not required for requesting runtime permission");
                }
            }
        });
        // Follows the ringtone button's gate, with the alarm default chosen.
        this.alarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                old_phone14.this.ring_type = RingtoneManager.TYPE_ALARM;
                if (Build.VERSION.SDK_INT >= 23) {
                    if (old_phone14.this.checkPermission()) {
                        if (Settings.System.canWrite(old_phone14.this)) {
                            old_phone14.this.setRingtone();
                        } else {
                            startActivity(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:" + old_phone14.this.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        Log.e("value","Permission already Granted, Now you can save image.");
                    } else {
                        old_phone14.this.requestPermission();
                    }
                } else {
                    old_phone14.this.setRingtone();
                    Log.e("value", "Not required for requesting runtime permission");
                }
            }
        });
    }

    /**
     * Looks only at storage permission. Callers check settings write access separately with
     * canWrite.
     */
    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") ==PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Asks again when the system wants a rationale, which it does after one denial. Request code 1
     * is the one onRequestPermissionsResult handles.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * A grant resumes the button gate using the ring_type saved before the dialog. A denial is
     * logged only, with no toast. Results for other request codes are dropped.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // grantResults can be empty when the request is interrupted. Only the first entry
                // is checked because one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value","Permission Granted, Now you can save image .");
                    // requestPermission is called only from the API 23+ branches, so canWrite is
                    // what selects between installing and opening settings here.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (Settings.System.canWrite(this)) {
                            setRingtone();
                            return;
                        } else {
                            startActivity(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return;
                        }
                    }
                    return;
                }
                Log.e("value","Permission Denied, You cannot save image.");
                return;
            default:
                return;
        }
    }

    /**
     * Works in order: copy the sound to a file, replace the media store row for that file, then
     * set the ring_type default to the new row. If the copy fails, it returns before any later
     * stage.
     */
    private void setRingtone() {
        // The file sits directly under the external storage root, and mkdirs is attempted only if
        // that root is absent.
        File file = new File(Environment.getExternalStorageDirectory(), this.fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // An error creating the file is only printed. Opening the FileOutputStream below tries
        // again, and its IOException is reported to the user.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Uri uri = Uri.parse(this.soundUri);
        AssetFileDescriptor soundAsset = null;
        try {
            soundAsset = mCr.openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
        }
        // Closing the input stream closes the asset's descriptor too.
        try (FileInputStream in = soundAsset.createInputStream();
             FileOutputStream out = new FileOutputStream(file)) {
            int read;
            byte[] buffer = new byte[1024];
            // The break on -1 comes before the write, so only the bytes read are written. For
            // example, 3000 bytes are copied as 1024, 1024 and 952.
            do {
                read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            } while (read != -1);
        } catch (IOException e) {
            // Tells the user it failed and stops before any media store or settings change.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "sound failled to be set", Toast.LENGTH_SHORT).show();
            return;
        }
        // Column names are passed as literal strings. The row is marked usable as ringtone,
        // notification and alarm regardless of ring_type, and excluded from music.
        ContentValues values = new ContentValues();

        values.put("_data", file.getAbsolutePath());
        values.put("title", "ring14");
        values.put("mime_type", "audio/mp3");
        // The streams are closed by this point, so the size recorded is the complete copy's
        // length.
        values.put("_size", Long.valueOf(file.length()));
        values.put("artist", getString(R.string.app_name));
        values.put("is_ringtone", Boolean.valueOf(true));
        values.put("is_notification", Boolean.valueOf(true));
        values.put("is_alarm", Boolean.valueOf(true));
        values.put("is_music", Boolean.valueOf(false));
        // Chooses the media store audio table for the volume that contains this path.
        final Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Deletes any previous row for this path before inserting, so reinstalling does not add
        // duplicate entries. The path is embedded in quotes in the selection.
        getContentResolver().delete(newUri, "_data=\"" + file.getAbsolutePath() + "\"", null);
        // The new row's content URI, not the file path, becomes the default sound.
        Uri insertedUri = this.mCr.insert(newUri, values);
        try {
            // Any throwable from this call, including a refused settings write, leads to the
            // failure toast instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, this.ring_type, insertedUri);
            Toast.makeText(getApplicationContext(), "sound set successfully", Toast.LENGTH_SHORT).show();
        } catch (Throwable th) {
            Toast.makeText(getApplicationContext(), "sound failled to be set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops and releases the player. Once released, it cannot be reused.
     */
    public void onDestroy() {
        super.onDestroy();
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks for portrait again on configuration changes the activity handles itself, just as
        // onCreate does.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Finishing happens in the parent call, and the sound stops immediately. onDestroy stops the
     * player once more and releases it.
     */
    public void onBackPressed() {
        super.onBackPressed();
        this.mediaPlayer.stop();
    }

    /**
     * Maps the bar onto the stream's 0-to-maximum range, starting at the current volume. For
     * example, with a maximum of 15 and a current volume of 4, the bar starts at 4, and moving it
     * to 12 sets the stream volume to 12.
     */
    private void initBar(SeekBar bar, final int streamType) {
        bar.setMax(this.mgr.getStreamMaxVolume(streamType));
        // The starting value is set before the listener exists, so initialising the bar does not
        // change the volume.
        bar.setProgress(this.mgr.getStreamVolume(streamType));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Because fromUser is ignored, every progress change writes the stream volume and
                // plays the feedback tone that FLAG_PLAY_SOUND requests.
                old_phone14.this.mgr.setStreamVolume(streamType, progress, AudioManager.FLAG_PLAY_SOUND);
            }
        });
    }
}
