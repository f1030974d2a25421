package com.bellaro.elephantsoundsringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row menu's Ringtone, Notification sound and Alarm sound entries from the launched screen,
 * through the WRITE_SETTINGS and storage permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.bellaro.elephantsoundsringtones.SetRingtoneService.";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private Application app;
    private Audio218382 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind("com.bellaro.elephantsoundsringtones.audio.action.START", AudioService.class);
        bind("com.bellaro.elephantsoundsringtones.AudioCache.action.START", AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio218382.class).setup().get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void bind(String action, Class<? extends android.app.Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(type).create().get().onBind(intent));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user answers on the system's "modify system settings" screen. */
    private void writeSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void rowMenu(int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        idle();
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The next SetRingtoneService intent the screen started, or null. */
    private Intent started() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void runService(Intent intent) {
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void eachTypeBecomesTheDefaultAfterThePermissionSteps() throws Exception {
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        long size = activity.getAssets().openFd("elephant_trumpet.ogg").getLength();
        for (int group = 1; group <= 3; group++) {
            writeSettings(false);
            shadowOf(app).denyPermissions(STORAGE);
            rowMenu(group);
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(50, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            writeSettings(true);
            activity.onActivityResult(50, Activity.RESULT_OK, null);
            assertEquals(group, shadowOf(activity).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(STORAGE);
            activity.onRequestPermissionsResult(group, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
            runService(started());

            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[group - 1]), file.getParentFile());
            assertEquals(size, file.length());
            assertEquals("Elephant Trumpet", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int i = 0; i < 3; i++) {
                assertEquals(i == group - 1, values.getAsBoolean(flags[i]));
            }
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group - 1]);
            assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(group - 1));
        }
    }

    @Test
    public void declinedPermissionSetsNothing() {
        writeSettings(false);
        rowMenu(1);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        rowMenu(2);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        writeSettings(true);
        rowMenu(3);
        activity.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(started());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void liveStreamIsRefused() {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        Audio218382_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test").addTracks(
                new String[]{"http://127.0.0.1:1/stream"}, new String[]{"Herd"}, new String[]{""}, new String[]{"LIVE_STREAM"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio218382_PlaylistManager.PLAYLIST_LOADED_ACTION));
        idle();
        rowMenu(3);
        assertToast("A live stream cannot be set as the alarm sound.");
    }

    @Test
    public void deviceWithoutPhoneHasNoRingtone() {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        rowMenu(1);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        rowMenu(2);
        runService(started());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void noStorageIsRefused() {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(2);
        assertToast("No storage to save the notification sound.");
    }

    @Test
    public void unreadableSoundBroadcastsError() {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Gone", "/no/such/sound.ogg", "", AudioItem.Type.FILE))
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        runService(intent);
        assertEquals(SERVICE + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
