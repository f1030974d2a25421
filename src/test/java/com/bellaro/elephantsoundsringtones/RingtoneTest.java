/*
 * Follows the Ringtone, Notification sound and Alarm sound entries from a long press on the first
 * row, through the WRITE_SETTINGS prompt and the storage permission request, to the point where
 * the screen starts SetRingtoneService. Helpers play the system's part: writeSettings sets the app
 * op, the shadow application grants or denies storage, and answer returns a result to the last
 * activity started for a result. The started intent is then run directly on the test thread, and
 * the test checks the default sound URI, the media store row, the copied file and the service's
 * local broadcasts. Other tests expect refusals to show as toasts with no service started.
 */
package com.bellaro.elephantsoundsringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row menu's Ringtone, Notification sound and Alarm sound entries from the launched screen,
 * through the WRITE_SETTINGS and storage permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's extras and its broadcast actions, RINGTONE_SET and ERROR.
     */
    private static final String SERVICE = "com.bellaro.elephantsoundsringtones.SetRingtoneService.";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Indexed by group - 1 in the main test: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private Application app;
    private Audio218382 activity;
    /**
     * Actions in the order the service's broadcasts arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage is the default; noStorageIsRefused unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Host.launch().get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // LocalBroadcastManager keeps one instance per application, so this receiver hears
        // broadcasts the service sends from its own context.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user answers on the system's "modify system settings" screen. */
    private void writeSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package: MODE_ALLOWED for yes,
        // MODE_ERRORED for no.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the first row; returns the entries of its context menu. */
    private List<String> longPress() {
        // Row 0 is the first track, Elephant Trumpet, whose asset the main test measures.
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void rowMenu(int title) {
        // Finds the entry by its string resource; indexOf gives -1 when the menu hides that entry.
        int index = longPress().indexOf(activity.getString(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // Idles so the screen's reaction to the choice, such as a dialog or a started screen, is
        // in place before the next step.
        idle();
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The next SetRingtoneService intent the screen started, or null. */
    private Intent started() {
        // Each getNextStartedService call consumes one intent, so this drains the queue past other
        // services and returns the first SetRingtoneService intent, or null when none remains.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Answers the screen the last system screen (settings or permission request) was started for. */
    private void answer(int resultCode, Intent data) {
        // Replies to whatever the screen last started for a result, then idles so the screen's
        // next step (another prompt or the service) runs.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    private static Intent permissions(int result) {
        // The result data a permission request returns: the requested names and one result per
        // name.
        return new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
    }

    private void runService(Intent intent) {
        // Calling onHandleIntent directly runs the service's work on the test thread, so its
        // results are ready right after this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Also requires that no SetRingtoneService was started, so every refusal stops before the
        // service.
        assertNull(started());
    }

    @Test
    public void eachTypeBecomesTheDefaultAfterThePermissionSteps() throws Exception {
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The asset's length is the size the copied file must have.
        long size = activity.getAssets().openFd("elephant_trumpet.ogg").getLength();
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        // Both permissions are withdrawn at the start of each group, so every type passes through
        // both prompts.
        for (int group = 1; group <= 3; group++) {
            writeSettings(false);
            shadowOf(app).denyPermissions(STORAGE);
            rowMenu(entries[group - 1]);
            // The positive button of the explanation dialog leads to the system settings screen.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // Allowed before the screen gets its result, so its check on return sees the
            // permission.
            writeSettings(true);
            answer(Activity.RESULT_OK, null);
            shadowOf(app).grantPermissions(STORAGE);
            // Storage is granted in the shadow before the permission result comes back, matching
            // what the result says.
            answer(Activity.RESULT_OK, permissions(PackageManager.PERMISSION_GRANTED));
            runService(started());

            // The default URI for the type must point at a media store row holding the copied
            // file's path, title and the three type flags.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group - 1]);
            try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE, flags[0], flags[1], flags[2]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                // The file lies in the public folder for its type, for example Notifications for
                // group 2.
                assertEquals(folders[group - 1], file.getParentFile().getName());
                assertEquals(size, file.length());
                assertEquals("Elephant Trumpet", row.getString(1));
                for (int i = 0; i < 3; i++) {
                    // Only this type's flag is set: for group 3, IS_RINGTONE 0, IS_NOTIFICATION 0,
                    // IS_ALARM 1.
                    assertEquals(i == group - 1 ? 1 : 0, row.getInt(2 + i));
                }
            }
            // One RINGTONE_SET is expected per group, so group g's broadcast sits at index g - 1.
            assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(group - 1));
        }
    }

    @Test
    public void declinedPermissionSetsNothing() {
        writeSettings(false);
        rowMenu(R.string.audio_context_menu_ringtone);
        // Declining the explanation dialog must start no settings screen.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        rowMenu(R.string.audio_context_menu_notification_sound);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Cancelling the settings screen must not lead on to the storage request.
        answer(Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        writeSettings(true);
        rowMenu(R.string.audio_context_menu_alarm_sound);
        // With settings allowed, the alarm entry goes straight to the storage request, which is
        // denied here.
        answer(Activity.RESULT_OK, permissions(PackageManager.PERMISSION_DENIED));
        assertNull(started());
        for (int type : TYPES) {
            // No default sound was changed for any of the three types.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void liveStreamIsRefused() {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // A one-track list of type LIVE_STREAM, with both permissions already in place, so only
        // the stream type can cause the refusal.
        Audio218382_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test").addTracks(
                new String[]{"http://127.0.0.1:1/stream"}, new String[]{"Herd"}, new String[]{""}, new String[]{"LIVE_STREAM"}).build());
        // The loaded broadcast makes the screen take up the current playlist in place of its own
        // rows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio218382_PlaylistManager.PLAYLIST_LOADED_ACTION));
        idle();
        rowMenu(R.string.audio_context_menu_alarm_sound);
        assertToast("A live stream cannot be set as the alarm sound.");
    }

    @Test
    public void deviceWithoutPhoneHasNoRingtone() {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // With no phone type, the menu must leave out Ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress().contains(activity.getString(R.string.audio_context_menu_ringtone)));
        // the menu hides it, so the ringtone is asked for straight away
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        // Selecting the ringtone directly anyway must show the wifi toast and start no service.
        activity.onContextItemSelected(ringtone);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        rowMenu(R.string.audio_context_menu_notification_sound);
        // Both permissions are granted, so the notification entry starts the service without any
        // prompt.
        runService(started());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void noStorageIsRefused() {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Unmounted storage must be refused with a toast before the service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(R.string.audio_context_menu_notification_sound);
        assertToast("No storage to save the notification sound.");
    }

    @Test
    public void unreadableSoundBroadcastsError() {
        // A hand-built intent for a file that does not exist; the service must broadcast ERROR and
        // leave the alarm default unset.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Gone", "/no/such/sound.ogg", "", AudioItem.Type.FILE))
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        runService(intent);
        assertEquals(SERVICE + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
