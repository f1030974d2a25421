/*
 * Shows a fixed playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloads. The playlist is built at once from resource arrays in onCreate, or, when
 * Playlist.isExpandable says so, loaded or expanded by the Audio218382_PlaylistManager service,
 * which replies with local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * service callbacks and broadcasts reach the activity only between the two. Long-press entries set
 * a track as ringtone, notification or alarm sound through SetRingtoneService after permission
 * round trips that keep the request in pendingType and pendingPosition, or show track info read by
 * background tasks in managed dialogs 2 and 3.
 */
package com.bellaro.elephantsoundsringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener; refreshList passes it three
 * times to the PlaylistAdapter constructor, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu.
 */
public class Audio218382
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled=true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when a toolbar swatch arrives with a real colour, and then painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppInfo.getDefaultColor, and the share
     * actions pass it to AppInfo.getAppLabel for the fallback text.
     */
    private int accentColor=-1;

    private Playlist playlist;
    private String statusText;

    /**
     * Together with pendingPosition, holds a sound request while a permission dialog or the system
     * settings screen is open. -1 in either means no request, and every exit path of the
     * permission flow resets both to -1. The type uses the codes 1, 2 and 3 of setAsSound.
     */
    private int pendingType=-1;
    private int pendingPosition=-1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType=PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast =null;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Uri of a live stream that is not queried for status again; isNewHtml compares against it,
     * and it survives recreation through the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * Colour for active controls and text. The default stays in force until applyColors finds a
     * theme colour or receives a swatch text colour.
     */
    private int primaryColor=0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators while they are off. applyColors derives it from
     * primaryColor and the toolbar background.
     */
    private int indicatorColor=0xdfffffff;
    /**
     * When true, track 0 starts once the service connects or the list refreshes with the service
     * idle. It is reset to false after one use and at the start of the playlist step in onCreate.
     */
    private boolean playFirstOnConnect;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment bindService is called until onStop. It stops onStart from binding a
     * second time while a connection is still pending.
     */
    private boolean serviceBinding;

    /**
     * These four capability flags are all true here. They gate both the entries added in
     * onCreateContextMenu and their handling in onContextItemSelected.
     */
    private boolean canSetRingtone =true;
    private boolean canSetNotification =true;
    private boolean canSetAlarm =true;
    private boolean canShare =true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar keeps the share action or removes it.
     */
    private boolean showShareItem =true;
    /**
     * Visibility phase of the current-time label while paused; the blink timer flips it on each
     * tick.
     */
    private boolean blinkOn=false;
    /**
     * Created with the activity on the main thread, so runnables posted to it may touch dialogs
     * and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation =-1;
    private boolean playlistExpandable;
    /**
     * Toolbar refresh item that carries the spinning progress view. It is null until the menu
     * exists, or when the menu removes the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index from the launch intent extra "AutoPlayTrack". -1 means none, and it is consumed
     * once, either on service connect or in refreshList.
     */
    private int autoPlayTrack=-1;
    private LocalBroadcastManager localBroadcast;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener cacheListener;

    @Override
    protected void onToolbarSwatchReady(int color,int textColor){
        if(color!=-1){
            toolbarColor=color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls !=null){
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * When defaultColor is -1, primaryColor becomes the contrast colour of the toolbar theme
     * background. If the theme attribute resolves to 0, primaryColor keeps its previous value.
     * Each view is null-checked because the controls come from a ViewStub that may not be
     * inflated.
     */
    private void applyColors(int defaultColor){
        if(defaultColor==-1){
            int toolbarTheme=ThemeUtils.getThemeResource(this,R.attr.toolbar_theme);
            if(toolbarTheme!=0){
                defaultColor=ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this,toolbarTheme));
                primaryColor=defaultColor;
            }
        }else{
            primaryColor=defaultColor;
        }

        // Starts equal to primaryColor, so without a toolbar theme the shuffle and repeat
        // indicators look the same as the active controls.
        indicatorColor=primaryColor;
        int toolbarTheme=ThemeUtils.getThemeResource(this,R.attr.toolbar_theme);
        if(toolbarTheme!=0){
            // The inactive colour is computed against the toolbar background, so "off" indicators
            // stay distinguishable from the active tint on that background.
            indicatorColor=ThemeUtils.getInactiveColor(ThemeUtils.getBackgroundColor(this,toolbarTheme),primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if(play!=null){
            play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause!=null){
            pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitle=(TextView)findViewById(R.id.track_title);
        if(trackTitle!=null){
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime=(TextView)findViewById(R.id.time_current);
        if(currentTime!=null){
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev!=null){
            prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next!=null){
            next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator!=null){
            shuffleIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator!=null){
            repeatIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime=(TextView)findViewById(R.id.time_total);
        if(totalTime !=null){
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled(){return true;}
    @Override
    protected boolean isDetailActivity(){return false;}
    @Override
    protected String getActivityTypeForAnalytics(){return "Audio";}
    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio218382_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor(){return false;}
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray(){
        // The names come from a resource array, so the parent activities can change without a code
        // change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setAsSound(int type,int position){
        // The request is stored first because both the rationale dialog and the system permission
        // prompt return asynchronously. Once WRITE_EXTERNAL_STORAGE is granted, the sound is
        // applied immediately and the pending values are cleared.
        pendingType=type;
        pendingPosition=position;
        int rc=ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(rc!= PackageManager.PERMISSION_GRANTED){
            // The rationale dialog appears only when the system reports that the user refused
            // before. Otherwise the permission is requested directly.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showPermissionDialog( getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The type doubles as the request code. Its values 1 to 3 are
                                // exactly the cases that onRequestPermissionsResult maps back to a
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio218382.this, permissions, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button both drop the request, so
                            // no later permission result acts on a stale position.
                            default:
                                pendingType=-1;
                                pendingPosition=-1;
                                break;
                        }
                    }
                } ,new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType=-1;
                        pendingPosition=-1;
                    }
                });
            }else{
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else{
            // A type outside 1 to 3 applies nothing, but it still clears the pending values below.
            switch(type){
                case 1:
                    applySound(position,RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(position,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType=-1;
            pendingPosition=-1;
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back and touches outside the dialog, which press neither button.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener buttonListener,DialogInterface.OnCancelListener cancelListener){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
        ;
        builder.create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types set as request codes in setAsSound. An empty
        // grantResults array, as when the request is interrupted, counts as a refusal, and nothing
        // is applied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Runs after every branch, including the default one, so a refused or unknown request
        // never leaves a position waiting.
        pendingType=-1;
        pendingPosition=-1;
    }

    // hands the selected track to the service that installs it as a ringtone, notification or alarm sound
    private void applySound(int position,int type){
        // Preconditions are checked in order: external storage mounted, a playlist, a valid index,
        // not a live stream, and a phone radio for ringtones. The first failure shows a toast and
        // returns. For example, a position past the end yields a null item and the "could not get
        // selected item" message.
        if(isStorageMounted()){
            if(playlist!=null){
                AudioItem item;
                if(playlist.isValidIndex(position)){
                    item=playlist.getItem(position);
                }else{
                    item=null;
                }
                if(item!=null){
                    if(item.type.isLiveStream()){
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without a phone.
                    if(!isPhoneAvailable() && type==RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's asset folder and the RingtoneManager type go to
                    // SetRingtoneService, which does the work off this activity. Its result comes
                    // back as a RINGTONE_SET or ERROR broadcast.
                    Intent intent=new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bellaro.elephantsoundsringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bellaro.elephantsoundsringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bellaro.elephantsoundsringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the RingtoneManager constants to a display string and throws for any other value.
     * applySound reaches it only with the three constants.
     */
    private String getSoundTypeName(int type){
        int resId;
        switch(type){
            case RingtoneManager.TYPE_ALARM:
                resId=R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId=R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId=R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager service to read Audio218382_playlist.json, passing milliSeconds as
     * the largest accepted age. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long milliSeconds){
        Intent serviceIntent;
        serviceIntent=new Intent("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.action.LOAD",null,this,Audio218382_PlaylistManager.class);
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME", "Audio218382_playlist.json");
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",milliSeconds);
        this.startService(serviceIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio218382_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout, whose buttons are looked up just
            // below.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated==null){
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, and they are looked up again lazily in
        // updatePlayPauseButtons when null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton=(ImageButton) this.findViewById(R.id.prev);
        if(prevButton!=null){
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton=(ImageButton) this.findViewById(R.id.next);
        if(nextButton!=null){
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton=(ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton!=null){
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton=(ImageButton) this.findViewById(R.id.indicator_repeat);
        if(repeatButton!=null){
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code dereferences recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor==-1){
            accentColor=AppInfo.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a track info request
        // was in flight (a saved item). In that case an expandable playlist is reloaded without
        // accepting a cached file.
        if (savedInstanceState != null) {
            restoringTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo =restoringTrackInfo;
            lastBadHtml=savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem!=null){
                restoringTrackInfo =true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText=savedInstanceState.getString("StatusText");
            // Re-shows the status line the previous instance displayed before any service update
            // arrives.
            if(statusText!=null){
                setTrackTitle(statusText);
            }
            startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }else{
            restoringTrackInfo=false;
        }

        Intent launchIntent = getIntent();
        if(launchIntent !=null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstOnConnect=false;
        // When the manager is idle, an expandable playlist is requested asynchronously, and any
        // other playlist is built right here from the resource arrays. When the manager is busy,
        // for example after a rotation during a load, the result comes later by broadcast.
        if(!Audio218382_PlaylistManager.isLoading(this)){
            playlistExpandable=Playlist.isExpandable(this,R.array.Audio218382_track_types,R.array.Audio218382_track_files);
            if(playlistExpandable){
                needRefreshAction=true;
                // a saved playlist up to a day old is accepted unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else{
                Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
                // The same fixed id is used in expandPlaylist, so hasSameId matches the service's
                // playlist whichever way the list was built.
                builder.id="Audio218382/playlist_0";
                builder=builder.addTracks(
                        this,
                        R.array.Audio218382_track_files,
                        R.array.Audio218382_track_titles,
                        R.array.Audio218382_track_descriptions,
                        R.array.Audio218382_track_types);
                builder.source=Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the saved preferences, so shuffle and repeat choices survive
                // restarts.
                builder.shuffleMode=getShuffleMode();
                builder.repeatMode=getRepeatMode();

                builder.name=getClass().getName();
                playlist=builder.build();
                refreshList();
            }
        }else{
            // With saved state, playlistExpandable and needRefreshAction were already restored
            // from the bundle above, so they are recomputed only on a fresh start.
            if(savedInstanceState==null){
                playlistExpandable=Playlist.isExpandable(this,R.array.Audio218382_track_types,R.array.Audio218382_track_files);
                needRefreshAction=playlistExpandable;
            }
            // Shows the spinner when the manager is still expanding from a previous instance.
            if(Audio218382_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
            // the playlist will be delivered by the broadcast receiver
        }
        // Volume keys control the music stream on this screen, even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display=window.getDefaultDisplay();
        if(display!=null){
            lastRotation=display.getRotation();
        }
        // Passing -1 applies the theme colours now; a toolbar swatch arriving later may replace
        // them.
        applyColors(-1);
    }

    private static String getEventName(){
        // Always returns "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

    private SharedPreferences getPrefs(){
        // A named preference file shared by name, unlike the activity-private getPreferences file
        // that holds the list position.
        return getSharedPreferences("com.bellaro.elephantsoundsringtones.AudioActivity",Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when no preferences object exists. Otherwise the stored
     * mode, or OFF when none is stored, wins, and the playlist, the service and OFF are consulted
     * in that order only as fallbacks.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode mode=loadRepeatMode();
        if(mode==null){
            if(playlist !=null){
                mode= playlist.repeatMode;
            }
            else if(audioService !=null){
                mode= audioService.getRepeatMode();
            }
            else{
                mode= Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Mirrors getRepeatMode: the stored shuffle mode wins, and the playlist, the service and
     * SEQUENTIAL are only fallbacks when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode mode=loadShuffleMode();
        if(mode==null){
            if(playlist !=null){
                mode= playlist.shuffleMode;
            }
            else if(audioService !=null){
                mode= audioService.getShuffleMode();
            }
            else{
                mode= Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private Playlist.RepeatMode loadRepeatMode(){
        SharedPreferences prefs= getPrefs();
        Playlist.RepeatMode mode=null;
        if(prefs!=null){
            // setRepeatMode stores mode.name(), so valueOf reads back the same constant. A string
            // that is not a constant name would make valueOf throw IllegalArgumentException.
            String s=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }
    private Playlist.ShuffleMode loadShuffleMode(){
        SharedPreferences prefs= getPrefs();
        Playlist.ShuffleMode mode=null;
        if(prefs!=null){
            // Stored by setShuffleMode as mode.name() under "PLAYLIST_MODE", read back with
            // valueOf.
            String s=prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition(){
        SharedPreferences p= getPreferences(Context.MODE_PRIVATE);
        if(p!=null){
            int pos=p.getInt("listIndex",0);
            if(layoutManager !=null){
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track when
     * a playlist exists. commit writes synchronously, so the values are on disk before the
     * activity stops.
     */
    private void saveListState(){
        SharedPreferences p ;
        SharedPreferences.Editor editor;

        if(layoutManager !=null) {
            int pos=layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example on an empty list, so 0 is
            // stored instead.
            if(pos==RecyclerView.NO_POSITION){
                pos=0;
            }
            p = getPreferences(Context.MODE_PRIVATE);
            if(p!=null){
                editor=p.edit();
                if(editor!=null){
                    editor.putInt("listIndex",pos);
                    if(playlist!=null){
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private AudioService audioService;
    private boolean serviceBound =false;

    /**
     * On connect, the service reference comes from the LocalBinder, then the controls refresh and
     * the blink resumes when our playlist is paused. The playlists are then reconciled, and any
     * pending auto-play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound =true;
            updateSeekBar();
            // Resumes the paused-state blink that was stopped when the activity went away.
            if(audioService !=null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer !=null){
                    blinkTimer.start();
                }
            }

            if(playlist !=null && audioService !=null){
                Playlist musicServicePlaylist = audioService.getPlaylist();
                if(musicServicePlaylist !=null && musicServicePlaylist.size()!=0){
                    // When the ids match, the activity adopts the service's instance, so both
                    // share one object and see the same current index and player state.
                    if(playlist.hasSameId(musicServicePlaylist)){
                        playlist =musicServicePlaylist;
                        audioService.startPosition =0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter!=null){
                            adapter.setPlaylist(musicServicePlaylist);
                        }
                    }
                }
                else{
                    audioService.setPlaylist(playlist);
                    audioService.startPosition =0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over playFirstOnConnect, and both are cleared, so
                // only one track starts per connection.
                if(autoPlayTrack >=0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack =-1;
                    playFirstOnConnect =false;
                }else if(playFirstOnConnect){
                    playTrack(0);
                    playFirstOnConnect =false;
                }
            }

            // Icons are refreshed after the reconciliation because the adopted playlist may carry
            // different modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound =false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound =true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio218382_cache.dat");
            // A new task is created for every connection because an AsyncTask runs only once;
            // onStop cancels it.
            cacheSyncTask =new CacheSyncTask();
            cacheSyncTask.activity =Audio218382.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound is also set in onStart from the return value of bindService.
            cacheBound =false;
            cacheListener =null;
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands our playlist to the service and starts from the playlist's current
            // index, or 0 when there is no playlist, so tapping play takes over from any other
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio218382.this, audioService.getClass());
                    intent.putExtra("com.bellaro.elephantsoundsringtones.extra.TRACK_INDEX", (playlist !=null)? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio218382.this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio218382.this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio218382.this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if(playlist!=null){
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else{
                        Toast.makeText(Audio218382.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio218382.this, audioService.getClass());
                    this.startService(intent);
                }else{
                    if(playlist!=null){
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else{
                        Toast.makeText(Audio218382.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Shuffle is a two-state toggle between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode=getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                } else{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode=getRepeatMode();
                switch(repeatMode){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Registered in onStart and removed in onStop for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();

            if (!"com.bellaro.elephantsoundsringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bellaro.elephantsoundsringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion from the resource arrays, and ERROR may stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();

            if ("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new playlist only if it has none or is playing this one
                boolean updateService=!(audioService==null || (audioService.getPlaylist()!=null && !audioService.getPlaylist().hasSameId(playlist)));
                // The modes are read before the playlist field is replaced and are then written
                // onto the new object, so the user's shuffle and repeat choice carries over to the
                // loaded list.
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.ShuffleMode shuffleMode=getShuffleMode();

                // The playlist arrives through the manager's static holder, not through the
                // intent.
                Playlist p=Audio218382_PlaylistManager.getCurrentPlaylist();
                if(p !=null){
                    playlist = p;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves again. The expand request already carries
                    // SAVE_AFTER_EXPANDING.
                    Audio218382.this.savePlaylist();

                    if(updateService){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }
                    updateSeekBar();
                    // Resumes the paused-state blink in case the service is paused on this
                    // playlist.
                    if(audioService !=null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer !=null){
                            blinkTimer.start();
                        }
                    }
                }
            }else if ("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Audio218382.this.expandPlaylist();

            }else if ("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService=!(audioService==null || (audioService.getPlaylist()!=null && !audioService.getPlaylist().hasSameId(playlist)));
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.ShuffleMode shuffleMode=getShuffleMode();
                Playlist p=Audio218382_PlaylistManager.getCurrentPlaylist();
                if(p !=null){
                    playlist = p;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(updateService){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }
                }
                // Stops the spinner whether or not the manager delivered a playlist.
                stopRefreshAnimation();
            }else if (!"com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus=intent.getStringExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.STATUS");
                if(sStatus!=null){
                    // Only ERROR_EXPANDING has an effect: the spinner stops so the refresh item
                    // becomes usable again.
                    PlaylistStatus status=PlaylistStatus.valueOf(sStatus);
                    switch(status){
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // keeps the current track and player state when the service already runs a version of this playlist
    private void syncServicePlaylist(Playlist newPlaylist){
        // The callers assign the playlist field to newPlaylist before calling, so the comparison
        // below is against the new list. When the service holds a list with a different id, the
        // method returns without giving the service anything.
        if(audioService!=null && newPlaylist!=null){
            Playlist servicePlaylist=audioService.getPlaylist();
            if(servicePlaylist!=null){
                Playlist.validate();
                if(!servicePlaylist.isEqualTo(playlist)){
                    if(!servicePlaylist.hasSameId(newPlaylist)){
                        return;
                    }
                    // The service playlist's own index is trusted only if it still points at the
                    // service's current item. Otherwise that item is searched for in newPlaylist,
                    // first by item and then by uri. Example: the service plays the track at index
                    // 4 of the old list; if it sits at index 2 in the new list, newPlaylist's
                    // current index becomes 2.
                    int index=servicePlaylist.getCurrentIndex();
                    if(index==-1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem current=audioService.getCurrentItem();
                        if(current!=null){
                            index=newPlaylist.indexOf(current);
                            if(index==-1){
                                index=newPlaylist.indexOf(current.uri);
                            }
                        }else{
                            index=-1;
                        }
                    }
                    // When no match is found (index -1), newPlaylist keeps its own current index.
                    if(newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so the rows show the same playing or paused
                // marker as before the reload.
                newPlaylist.playerState=audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition=0;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing our playlist, so a list opened
     * while another playlist plays keeps its idle controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if(!isPlayingPlaylist()){
                return;
            }
            if ("com.bellaro.elephantsoundsringtones.broadcast.STATE_CHANGED".equals(action)) {
                String sState=intent.getStringExtra("com.bellaro.elephantsoundsringtones.extra.STATE");
                AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(sState);
                switch (state){
                    // Preparing clears the seek bar and the time and already shows the pause
                    // button, so the user can stop a slow start.
                    case Preparing:
                        if(audioService!=null){
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it may need to be looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared unless it already shows the "no track" text.
                        if(statusText!=null){
                            if(!statusText.equals(getString(R.string.no_track))){
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the current-time blink; Playing and Preparing stop it.
                        if(blinkTimer !=null){
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row playing markers follow the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }else if ("com.bellaro.elephantsoundsringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updateSeekBar has found the seek bar.
                if(seekBar !=null){
                    int n=intent.getIntExtra("com.bellaro.elephantsoundsringtones.extra.SEEK_POSITION",0);
                    seekBar.setProgress(n);
                    String time = TimeFormatter.format(n);
                    setCurrentTime(time);
                }
            } else if ("com.bellaro.elephantsoundsringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title=intent.getStringExtra("com.bellaro.elephantsoundsringtones.extra.NOW_PLAYING_TEXT");
                // An empty title becomes "no track". While stopped, a real title is replaced by a
                // blank unless the status already reads "no track".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(statusText!=null){
                        if(!statusText.equals(getString(R.string.no_track))){
                            title="";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.bellaro.elephantsoundsringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bellaro.elephantsoundsringtones.broadcast.ERROR".equals(action)) {
                String msg=intent.getStringExtra("com.bellaro.elephantsoundsringtones.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType= PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding){
            // Set before bindService, so another onStart before the connection completes does not
            // bind again.
            serviceBinding=true;
            Intent intent = new Intent("com.bellaro.elephantsoundsringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYER_TYPE",0);
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound){
            // Stores the return value of bindService, so a failed bind leaves cacheBound false and
            // the next onStart tries again.
            cacheBound=bindService(new Intent("com.bellaro.elephantsoundsringtones.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver==null){
            IntentFilter intentFilter = new IntentFilter("com.bellaro.elephantsoundsringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver=new AudioServiceReceiver();
            if(audioReceiver!=null){
                // Receivers go through LocalBroadcastManager, so only broadcasts sent within this
                // app's process reach them.
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver==null){
            IntentFilter intentFilter = new IntentFilter("com.bellaro.elephantsoundsringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver=new SetRingtoneReceiver();
            if(ringtoneReceiver!=null){
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver ==null){
            IntentFilter intentFilter = new IntentFilter("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =new PlaylistManagerReceiver();
            if(playlistReceiver !=null){
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // If the service is not yet connected, this shows the idle "no track" state until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Only the file name travels in the intent; the playlist itself goes through the manager's
     * static setCurrentPlaylist, which must be set before the service starts.
     */
    private void savePlaylist(){
        Intent serviceIntent;
        serviceIntent=new Intent("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.action.SAVE",null,this,Audio218382_PlaylistManager.class);
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME","Audio218382_playlist.json");
        Audio218382_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(serviceIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so returning from another screen restores the
        // scroll.
        saveListState();
        retainingInstance =false;
    }

    /**
     * The following fields hold the track info dialog's content and survive recreation through
     * onSaveInstanceState.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * The running tag or stream query. It is cancelled in onDestroy and when the progress dialog
     * is cancelled.
     */
    AudioTagTask trackInfoTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdHelper.showAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy(){
        // Cancels the tag query so it stops working for a destroyed activity.
        if(trackInfoTask!=null){
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        trackInfoItem=null;
        audioService=null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    public void onItemClick(int position){
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if(position <0){
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // context menu groups: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position){
        // The menu item id is the row position, and onContextItemSelected reads it back with
        // getItemId. Each group number selects the action. The ringtone entry also needs a phone
        // radio, and track info needs a non-null item.
        if(playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item!=null){
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(canSetRingtone && isPhoneAvailable()){
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotification){
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(canSetAlarm){
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(canShare){
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    private boolean canWriteSettings(){
        // Before API 23 (M), WRITE_SETTINGS is granted at install, so no runtime check is needed.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isPhoneAvailable(){
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present, so only a reported
        // PHONE_TYPE_NONE blocks ringtones.
        return tm==null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted(){
        // Only MEDIA_MOUNTED counts; read-only or absent storage makes applySound refuse.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPlayingPlaylist(){
        // True only when the service is connected and holds a playlist with our id. Most controls
        // use it to decide between commanding the service and changing only the local list.
        return audioService!=null && playlist!=null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Both values are kept so that onActivityResult can call setAsSound once WRITE_SETTINGS is
     * granted.
     */
    private void requestWriteSettingsThenSet(final int type,int position){
        pendingType=type;
        pendingPosition=position;
        // The positive button opens the system WRITE_SETTINGS screen for this package with request
        // code 50, and the answer arrives in onActivityResult.
        showPermissionDialog( getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bellaro.elephantsoundsringtones"));
                        Audio218382.this.startActivityForResult(intent,50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType=-1;
                        pendingPosition=-1;
                        break;
                }
            }
        } ,new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType=-1;
                pendingPosition=-1;
            }
        });
    }

    @Override
    public void onActivityResult( int requestCode,  int resultCode,  Intent data){
        // The settings screen returns no reliable result code, so the capability is checked again
        // directly. setAsSound may then raise the storage permission prompt, so two prompts can
        // follow each other.
        if(requestCode==50){
            boolean granted=canWriteSettings();
            if(granted){
                if(pendingType!=-1 && pendingPosition!=-1){
                    setAsSound( pendingType, pendingPosition);
                }
            }
            else{
                pendingType=-1;
                pendingPosition=-1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The item id carries the row position set in onCreateContextMenu. -1 means no row and
        // falls to the superclass.
        int position=item.getItemId();
        if(position !=-1){
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if(canSetRingtone){
                        // Without WRITE_SETTINGS the request is parked in a dialog, and
                        // onActivityResult resumes it after the system screen.
                        if(canWriteSettings()){
                            setAsSound(1, position);
                        }
                        else{
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if(canSetNotification){
                        if(canWriteSettings()){
                            setAsSound(2, position);
                        }
                        else{
                            requestWriteSettingsThenSet(2,position);
                        }
                    }
                    break;
                case 3:
                    if(canSetAlarm){
                        if(canWriteSettings()){
                            setAsSound(3, position);
                        }
                        else{
                            requestWriteSettingsThenSet(3,position);
                        }
                    }
                    break;
                case 4:
                    if(canShare){
                        intent=null;
                        if(playlist !=null){
                            AudioItem track = playlist.getItem(position);
                            if(track!=null){
                                // Builds the share text from the track's title, artist, album,
                                // year and, for online tracks, its uri.
                                String msg=getNowPlayingText(track);

                                if(msg.length()==0){
                                    msg= getString(R.string.listening_to, AppInfo.getAppLabel(this,accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            }else{
                                Toast.makeText(Audio218382.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(Audio218382.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent!=null){
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if(playlist !=null){
                        AudioItem track = playlist.getItem(position);
                        if(track!=null){
                            // Storing the item and then showing dialog 3 starts the query:
                            // onPrepareDialog for id 3 reads trackInfoItem and launches the task.
                            trackInfoItem =track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                {
                    // download the track, then play it
                    if(playlist !=null){
                        AudioItem track = playlist.getItem(position);
                        if(track!=null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // The play intent targets this position in this playlist and carries a
                            // PendingIntent that reloads the playlist file. The whole intent is
                            // passed as the AUTOPLAY_INTENT for the downloaded track.
                            int requestCode=RequestCodes.next();
                            String trackName=track.title;

                            Intent playIntent=new Intent("com.bellaro.elephantsoundsringtones.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.TRACK_INDEX",position);
                            playIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYER_TYPE",0);
                            if (playlist != null) {
                                playIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio218382_PlaylistManager.getPrefsKeyPrefix());
                            if(trackName!=null && !trackName.isEmpty()){
                                playIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.TITLE", trackName);
                            }

                            Intent loadIntent=Audio218382_PlaylistManager.createLoadIntent(this, "Audio218382_playlist.json");
                            // With flags 0, getService returns an existing matching PendingIntent
                            // and keeps its old extras. Fresh request codes from RequestCodes.next
                            // keep each download's intents apart, so an earlier TRACK_INDEX is not
                            // reused.
                            PendingIntent loadPendingIntent=PendingIntent.getService(this,RequestCodes.next(),loadIntent,0);
                            playIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent=PendingIntent.getService(this,requestCode,playIntent,0);
                            if(pendingIntent!=null){
                                // Without a bound cache service, the download goes through
                                // startService with the DOWNLOAD action. Otherwise the service is
                                // called directly.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.bellaro.elephantsoundsringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }else{
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12:
                {
                    // download the track
                    if(playlist !=null){
                        AudioItem track = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded;
                        // other rows are silently ignored.
                        if(track!=null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.bellaro.elephantsoundsringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else{
                                cacheService.requestDownload(track.uri);
                            }
                        }
                    }
                }
                break;
                case 13:{
                    // cancel the download
                    if(playlist !=null && cacheService !=null) {
                        AudioItem track = playlist.getItem(position);
                        if(track!=null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause the track if it is the current one
                    if(audioService !=null && playlist !=null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)){
                        audioService.startPosition=0;
                        audioService.setAutoPlay(false);

                        intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    // stop the track if it is the current one
                    if(audioService !=null && playlist !=null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)){
                        audioService.startPosition=0;
                        audioService.setAutoPlay(false);

                        intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:{
                    // delete the cached track
                    if(audioService !=null && playlist !=null){
                        boolean refreshUi=false;
                        // For the current track, playback is first rewound to 0 and auto-play is
                        // turned off before the cached file is deleted.
                        if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)){
                            audioService.startPosition=0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService!=null){
                                cacheService.deleteCached(playlist.getSource(position));
                            }
                            refreshUi=true;
                        }else if(cacheService!=null){
                            cacheService.deleteCached(playlist.getSource(position));
                            refreshUi=true;
                        }
                        // Rows are redrawn only when a delete request was actually issued.
                        if(refreshUi){
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19:
                {
                    // delete the download
                    if(playlist !=null) {
                        AudioItem track = playlist.getItem(position);
                        if(track!=null) {
                            // Mirrors the download branch: without a bound cache service the
                            // DELETE action is sent through startService.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.bellaro.elephantsoundsringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", track.uri);
                                startService(downloadIntent);
                            } else {
                                cacheService.deleteCached(track.uri);
                            }
                        }
                    }
                }
                break;
                default:{
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group, and any listed group whose conditions failed, reports the event
            // as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Builds "title (artist, album, year)" from the parts present. Example: title "Trumpet", no
     * artist, album "Herd", year "2001" gives "Trumpet (Herd, 2001)". An online track adds a space
     * and its uri. Without a title, the uri alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem track){
        String songTitle="";
        if(track!=null){
            String title=track.title;

            if(title!=null && title.length()>0){
                String artist=track.artist;
                String album=track.album;
                String year=track.year;
                boolean hasArtist=(artist!=null && artist.length()>0);
                boolean hasAlbum=(album!=null && album.length()>0);
                boolean hasYear=(year!=null && year.length()>0);
                if(hasArtist || hasAlbum || hasYear){
                    String msg=title +" (";
                    if(hasArtist){
                        msg+=artist;
                        if(hasAlbum){
                            msg+=", "+album;
                        }
                        if(hasYear){
                            msg+=", "+year;
                        }
                    }else if(hasAlbum){
                        msg+=album;
                        if(hasYear){
                            msg+=", "+year;
                        }
                    }else if(hasYear){
                        msg+=year;
                    }
                    title=msg+")";
                }
                if(track.isOnline()){
                    songTitle=(title.length()>0 ? title+" " : title)+track.uri;
                }else{
                    songTitle=title;
                }
            }else{
                String url=track.uri;
                if(url!=null && url.length()>0){
                    songTitle=track.uri;
                }
            }
        }
        return getString(R.string.listening_to, songTitle);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(trackInfoItem !=null){
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView!=null){
            View scroll=trackInfoView.findViewById(R.id.scrollview);
            if(scroll!=null){
                trackInfoScrollY=scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch(id){
            case 2:
            {
                trackInfoView =LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // shown again after recreation.
                                showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo=false;
                            }
                        })
                ;
                dialog = builder.create();
            }
            break;
            case 3:
            {
                ProgressDialog progress=new ProgressDialog(this);
                String text=getString(R.string.getting_track_info);
                progress.setMessage(text);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task, forgets the item and removes the dialog, so
                        // the next request creates it fresh.
                        if(trackInfoTask !=null){
                            trackInfoTask.cancel(true);
                            trackInfoTask =null;
                            trackInfoItem =null;
                            removeDialog(3);
                        }
                    }
                });
                dialog=progress;
            }
            break;
            default:
            {
                dialog=super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Called from the live-stream listener (Audio218382_StreamInfoListener). The body is posted to
     * the handler, which was created with the activity on the main thread, because dialogs and
     * views must be touched there. Clearing the task and item first keeps a later onPrepareDialog
     * from reading the same item again.
     */
    void showTrackInfo(final AudioItem item,final MediaResult result){
        // Cleared before the post, so the pending dialog state no longer names this item.
        trackInfoTask = null;
        trackInfoItem=null;
        if(handler !=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineDelimiter=System.getProperty("line.separator");
                    // A null or empty result shows only the title and leaves the stream status
                    // section empty, so it is hidden.
                    if(result==null || result==MediaResult.empty()){
                        trackInfoTitle =item.title;
                        trackInfoShoutcast="";
                    }else{
                        String detail=result.getDetails();
                        // Example: title "Radio" with detail "Genre" gives "Radio", two line
                        // breaks and then "Genre".
                        if(detail.length()>0){
                            trackInfoTitle =item.title+lineDelimiter+lineDelimiter+detail;
                        }else{
                            trackInfoTitle =item.title;
                        }
                        // A streamStatus of 0 is shown as offline; any other value as online.
                        boolean online=result.streamStatus!=0;
                        StringBuilder  sb=new StringBuilder();
                        sb.append(getString((online)? R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineDelimiter);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,result.uniqueListeners)).append(lineDelimiter);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineDelimiter);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineDelimiter);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast=sb.toString();
                    }
                    // Live streams carry no tags, so the artist, album and year sections are
                    // cleared and hidden.
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription=item.description;
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * False for a null uri or for the uri recorded in lastBadHtml, so only a different, non-null
     * stream is queried.
     */
    private boolean isNewHtml(String url){
        return(url!=null && !url.equals(lastBadHtml));
    }


    @Override
    protected void onPrepareDialog(int id,Dialog dialog){
        super.onPrepareDialog(id,dialog);
        if(id==2){
            if(showingTrackInfo && trackInfoView!=null){
                TextView content=(TextView)trackInfoView.findViewById(R.id.title_text);
                if(content!=null){
                    content.setText(trackInfoTitle!=null && trackInfoTitle.length()>0? trackInfoTitle:getString(R.string.track_has_no_title));
                }

                View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
                View artistLine=trackInfoView.findViewById(R.id.artist_line);
                TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist!=null && trackInfoArtist.length()>0){
                    if(artistHeading!=null){
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine!=null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText!=null){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(artistHeading!=null){
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine!=null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText!=null){
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading=trackInfoView.findViewById(R.id.album_heading);
                View albumLine=trackInfoView.findViewById(R.id.album_line);
                TextView albumText=(TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum!=null && trackInfoAlbum.length()>0){
                    if(albumHeading!=null){
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine!=null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText!=null){
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(albumHeading!=null){
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine!=null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText!=null){
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading=trackInfoView.findViewById(R.id.year_heading);
                View yearLine=trackInfoView.findViewById(R.id.year_line);
                TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear!=null && trackInfoYear.length()>0){
                    if(yearHeading!=null){
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine!=null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText!=null){
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(yearHeading!=null){
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine!=null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText!=null){
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0){
                    if(shoutcastHeading!=null){
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine!=null){
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText!=null){
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(shoutcastHeading!=null){
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine!=null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText!=null){
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine=trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription!=null && trackInfoDescription.length()>0){
                    if(descriptionHeading!=null){
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine!=null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText!=null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, because
                        // scrollTo before layout has no content to scroll. Only this branch
                        // restores the offset.
                        final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView!=null){
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }else{
                    if(descriptionHeading!=null){
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine!=null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText!=null){
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }else if(id==3){
            // Showing dialog 3 starts the tag read. The task's listener later replaces dialog 3
            // with dialog 2 through showTrackInfo (live stream) or Audio218382_TagInfoCallback
            // (tags).
            final AudioItem item=trackInfoItem;
            if(item!=null){
                // Live streams get a stream status query, and other items get a tag read from an
                // asset or a file.
                if(item.type.isLiveStream()){
                    // A live stream whose uri equals lastBadHtml is not queried again; its info is
                    // shown without a status (Audio218382_TrackInfoWithoutDetails).
                    if(isNewHtml(item.uri)){
                        trackInfoItem =item;
                        ShoutcastTask.Listener listener=new Audio218382_StreamInfoListener(this, item);
                        ShoutcastTask task = new ShoutcastTask(listener);
                        trackInfoTask =task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    handler.post(new Audio218382_TrackInfoWithoutDetails(this, item));
                    return;
                }
                trackInfoItem =item;
                InfoCallback listener=new Audio218382_TagInfoCallback(this, item);

                if(item.isAsset()){
                    AssetTagTask assetTask = new AssetTagTask(listener, new Audio218382_TrackInfoFailure(this));
                    trackInfoTask =assetTask;
                    try {
                        String filePath=item.uri;
                        String folder= playlist.folder;
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; an empty
                        // folder uses the uri alone.
                        String path=(folder!=null && !"".equals(folder))? folder+"/"+filePath : filePath;
                        // openFd throws when the asset is missing or stored compressed. The catch
                        // then clears the task and posts the failure runnable.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }catch(IOException e){
                        e.printStackTrace();
                        trackInfoTask =null;
                        trackInfoItem =null;
                        if(handler !=null){
                            handler.post(new Audio218382_TrackInfoFailure(this));
                        }
                        return;
                    }
                }
                FileTagTask fileTask = new FileTagTask(listener, new Audio218382_TrackInfoFailure(this));
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, the progress dialog is removed on the next loop pass instead of during
            // its own preparation.
            if(handler !=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareItem){
            MenuItem share=menu.findItem(R.id.share);
            if(share !=null){
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share !=null){
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction){
            refreshItem=menu.findItem(R.id.refresh);
            if(startProgressWhenReady){
                startRefreshAnimation();
            }
        }
        else{
            refreshItem=null;
            menu.removeItem(R.id.refresh);

        }
        return super.onCreateOptionsMenu(menuInflater,menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem=menu.findItem(R.id.shuffle_mode);
        if(shuffleItem!=null){
            SubMenu subMenu=shuffleItem.getSubMenu();
            if(subMenu!=null){
                MenuItem checked=subMenu.findItem(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checked!=null){
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem=menu.findItem(R.id.repeat_mode);
        if(repeatItem!=null){
            SubMenu subMenu=repeatItem.getSubMenu();
            if(subMenu!=null){
                int checkedId=R.id.repeat_mode_off;
                switch(getRepeatMode()){
                    case ONE_TRACK:
                        checkedId=R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId=R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked=subMenu.findItem(checkedId);
                if(checked!=null){
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=false;

        switch (item.getItemId()) {
            case R.id.stop:{
                if(audioService !=null){
                    Intent intent=new Intent(audioService.getStopAction(), null, Audio218382.this, audioService.getClass());
                    this.startService(intent);
                }
                handled=true;
                return handled;
            }

            case R.id.share:{
                String msg="";
                // A prepared service supplies the title and, for online items, the uri. Otherwise
                // the playlist's current item is described, and the app label is the last
                // fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String mediaName=audioService.getTrackTitle();
                    boolean hasTitle=(mediaName!=null && mediaName.length()>0 && !mediaName.equals(getString(R.string.no_track)));
                    if(hasTitle){
                        msg=getString(R.string.listening_to, mediaName);
                    }

                    AudioItem track =audioService.getCurrentItem();
                    if(track !=null && track.isOnline()){
                        if(msg.length()>0){
                            msg+=" ";
                        }
                        msg+=track.uri;
                    }
                }else{
                    if(playlist !=null && playlist.getCurrentIndex()!=-1){
                        AudioItem track = playlist.getCurrentItem();
                        msg=getNowPlayingText(track);
                    }
                }
                if(msg.length()==0){
                    msg= getString(R.string.listening_to, AppInfo.getAppLabel(this,accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled=true;
                return handled;
            }

            case R.id.shuffle_mode_on:{
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                break;
            }

            case R.id.shuffle_mode_off:{
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.repeat_mode_off:{
                if(playlist !=null){
                    setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                    handled=true;
                }
                break;
            }

            case R.id.repeat_mode_single:{
                if(playlist !=null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                    handled=true;
                }
                break;
            }

            case R.id.repeat_mode_all:{
                if(playlist !=null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                    handled=true;
                }
                break;
            }

            case R.id.refresh:{
                // The scroll position is saved first, because the rebuilt list restores it in
                // refreshList.
                this.saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true;
                return handled;
            }
            case R.id.goto_current_track:{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                return handled;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Only expandable playlists reload on restart, and ads are refreshed there too.
        if(playlistExpandable){
            AdHelper.refresh();
            PlaylistStatus status=Audio218382_PlaylistManager.readStatus(this);
            // EXPANDED means the last list came from an expand, so it is expanded again. SAVED
            // reloads the file if it is at most one day old.
            if(status==PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if(status==PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable){
            if(!Audio218382_PlaylistManager.isSaving(this)){
                savePlaylist();
            }
        }

        if (cacheSyncTask !=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask =null;
        }
        // A bind still pending is undone too. Both flags are reset so the next onStart binds again.
        if(serviceBound || serviceBinding){
            unbindService(audioConnection);
            serviceBound=false;
            serviceBinding=false;
        }
        if(cacheBound){
            unbindService(cacheConnection);
            cacheBound=false;
        }
        if(audioReceiver!=null){
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }
        if(ringtoneReceiver!=null){
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }
        if(playlistReceiver !=null){
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }

        trackTitleView=null;
        seekBar=null;
        stopRefreshAnimation();

    }
    /**
     * Also clears the pending start, so a menu created later does not show the spinner.
     */
    private void stopRefreshAnimation(){
        if(refreshItem!=null){
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady=false;

    }
    // starts the refresh indicator, or remembers to start it once the menu item exists
    private void startRefreshAnimation(){
        // Without the menu item, the request is only remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        boolean delay=true;
        if(refreshItem!=null){
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            delay=false;
        }
        startProgressWhenReady=delay;
    }
    private void expandPlaylist(){
        Intent serviceIntent;
        // Uses the application context. The manager is seeded with an empty playlist that has the
        // fixed id and the current modes, and the track resource arrays are passed as ids. The
        // result comes back as PLAYLIST_EXPANDED.
        serviceIntent=new Intent("com.bellaro.elephantsoundsringtones.Audio218382.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio218382_PlaylistManager.class);
        Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
        builder.id= "Audio218382/playlist_0";
        builder.source=Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode=getShuffleMode();
        builder.repeatMode=getRepeatMode();
        builder.name=getClass().getName();
        Audio218382_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILES_RES_ID",R.array.Audio218382_track_files);
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio218382_track_titles);
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218382_track_descriptions);
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218382_track_types);
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.FILENAME", "Audio218382_playlist.json");
        serviceIntent.putExtra("com.bellaro.elephantsoundsringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        startRefreshAnimation();
    }
    /**
     * Creates or updates the adapter, restores the scroll position, then consumes any pending
     * auto-play. A track starts only when the service is stopped, or paused on another playlist.
     * Example: paused on this same playlist, autoPlayTrack is cleared without playing.
     */
    private void refreshList() {
        if(recyclerView==null){
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218382);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if(adapter!=null){
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if(playlist!=null){
            if(audioService!=null){
                if(autoPlayTrack >=0){
                    boolean playlistSync=playlist.hasSameId(audioService.getPlaylist());
                    if(audioService.isStopped()
                            ||
                            (audioService.isPaused() && !playlistSync)){
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack =-1;
                    playFirstOnConnect =false;
                }else if(playFirstOnConnect){
                    boolean playlistSync=playlist.hasSameId(audioService.getPlaylist());
                    if(audioService.isStopped()
                            ||
                            (audioService.isPaused() && !playlistSync)){
                        playTrack(0);

                    }
                    playFirstOnConnect =false;
                }
            }
        }
    }

    private void playTrack(int position){
        if(playlist!=null){
            // The index is set even when the track cannot start, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        // Starts playback only when the adapter has an item at that position and the service is
        // connected.
        if((adapter!=null ? adapter.getItem(position) : null)!=null && audioService!=null){
            audioService.setPlaylist(playlist);
            audioService.startPosition=0;
            audioService.setAutoPlay(false);
            Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bellaro.elephantsoundsringtones.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView=null;
            // When the connection was lost while audioService is still set, the play intent is
            // also used to bind again, and the seek bar waits for onServiceConnected.
            if(!serviceBound){
                serviceBinding=true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setTrackTitle(String title){
        // statusText is stored even when no view exists, so onSaveInstanceState and the broadcast
        // handlers see the latest title.
        statusText=title;
        if(trackTitleView==null){
            trackTitleView =(TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView !=null){
            trackTitleView.setText(title);
        }
    }
    private TextView trackTitleView;

    private void setCurrentTime(String time){
        // The view is found once and cached; onStop does not clear this one.
        if(currentTimeView==null){
            currentTimeView =(TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView !=null){
            currentTimeView.setText(time);
        }
    }
    private TextView currentTimeView;
    private void setTotalTime(String time){
        if(totalTimeView==null){
            totalTimeView =(TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView !=null){
            totalTimeView.setText(time);
        }
    }
    private TextView totalTimeView;
    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference, so
     * getRepeatMode returns it on later calls.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String report){
        if(audioService!=null){
            audioService.setRepeatMode(mode);
        }
        if(playlist !=null){
            playlist.repeatMode=mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs= getPrefs();
        if(prefs!=null){
            SharedPreferences.Editor editor=prefs.edit();
            if(editor!=null){
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(report!=null && report.length()>0){
            showToast(report);
        }

    }
    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg){
        if(msg!=null && msg.length()>0){
            if(toast ==null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast !=null){
                toast.setText(msg);
                toast.show();
            }

        }
    }
    private void stopBlink(){
        // After stopping, the label is forced visible, because the timer may have left it hidden
        // mid-blink.
        if(blinkTimer != null && currentTimeView!= null){
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the active primaryColor, and OFF with the dimmer
     * indicatorColor; ONE_TRACK also swaps the icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode){
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator!=null){
            switch (mode){
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }
    /**
     * The local playlist is shuffled when SHUFFLE is chosen. The service's playlist is shuffled
     * only if its order differs from ours, so a shared adopted instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,String report){

        if(playlist !=null){
            playlist.shuffleMode=mode;
            if(mode== Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        Playlist musicServicePlaylist=null;
        if(audioService !=null){
            musicServicePlaylist= audioService.getPlaylist();
        }
        if(musicServicePlaylist !=null){
            musicServicePlaylist.shuffleMode=mode;
            if(mode== Playlist.ShuffleMode.SHUFFLE){
                if(playlist==null || !musicServicePlaylist.hasSameOrder(playlist)){
                    musicServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs= getPrefs();
        if(prefs!=null){
            SharedPreferences.Editor editor=prefs.edit();
            if(editor!=null){
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(report!=null && report.length()>0){
            showToast(report);
        }
    }
    /**
     * SHUFFLE only recolours the current drawable, and any other mode resets the icon to the plain
     * shuffle drawable in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode){
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator!=null){
            switch (mode){
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }

    }

    // makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkOn starts false, so the first tick hides the label and each later tick flips
            // it.
            if(currentTimeView!=null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself through the seek bar every 1000 ms while the service plays. It stops once
     * playback stops or the seek bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater=new Runnable(){
        @Override
        public void run() {
            if(audioService!=null){
                if(seekBar !=null){
                    int n=audioService.getCurrentPosition();
                    if(n!=-1){
                        seekBar.setProgress(n);
                        setCurrentTime(TimeFormatter.format(n));
                    }else{
                        seekBar.setProgress(n);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up on every call. When the service is missing or plays another
     * playlist, the controls are reset to an idle state and the method returns.
     */
    private void updateSeekBar(){
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar !=null){
            if(audioService==null|| !isPlayingPlaylist()){
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if(!audioService.isPrepared()){
                seekBar.setProgress(0);
            }else{
                // The seek bar's range is the track duration, so positions and durations share one
                // unit.
                seekBar.setMax(audioService.getDuration());
                // The service's title is taken only when no title is shown yet, or when it reads
                // "no track".
                if(trackTitleView ==null || statusText==null || statusText.equals(getString(R.string.no_track))){
                    setTrackTitle(audioService.getTrackTitle());
                }
                int n = audioService.getCurrentPosition();
                String text;
                if(n!=-1){
                    seekBar.setProgress(n);
                    text= TimeFormatter.format(n);
                }else{
                    seekBar.setProgress(0);
                    text= "0:00";
                }
                setCurrentTime(text);
                n=audioService.getDuration();
                if(n!=-1){
                    text= TimeFormatter.format(n);
                }else{
                    text= "0:00";
                }
                setTotalTime(text);

                if(audioService.isPlaying()){
                    seekBar.postDelayed(progressUpdater,1000);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService !=null){
                        if(isPlayingPlaylist()){
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause appears only when playing and the service plays our playlist; exactly one of the
        // two buttons is visible.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton!=null){
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null){
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private boolean isCachedFileAvailable(String fileName){
        // True only when the cache service is bound and a non-empty file name exists in its cache
        // directory.
        return cacheService!=null && fileName!=null && fileName.length()>0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    // brings the cache status of each track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {

        Audio218382 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. It returns whether
         * any cache entry changed, and the loops stop early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] argv) {
            Playlist playlist=activity.playlist;
            boolean stale=false;
            if(playlist!=null && activity.cacheService!=null){
                boolean netAvailable= NetworkUtils.isConnected();
                boolean wifiAvailable= NetworkUtils.isWifiConnected();
                if(activity.audioService !=null){
                    boolean playlistSync=activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands for the
                    // current track, so no row counts as playing.
                    AudioItem currentTrack = (playlistSync)?activity.audioService.getCurrentItem(): AudioItem.empty();
                    int size=activity.playlist.size();
                    AudioItem item;
                    for(int i=0;i < size && !isCancelled();i++){
                        item=activity.playlist.getItem(i);
                        if(item!=null){
                            String fileName=item.uri;
                            boolean isPlaying=item.isSameAs(currentTrack);
                            if(activity.cacheService.hasItem(fileName)){
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // A downloaded entry keeps its flag only when the network is
                                // connected and the local file exists.
                                if(cacheItem.downloaded){
                                    if(!(netAvailable && activity.isCachedFileAvailable(cacheItem.localFileName))){
                                        activity.cacheService.setItemFlag(fileName,false);
                                        stale=true;
                                    }
                                }else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED){
                                    if(netAvailable && activity.isCachedFileAvailable(cacheItem.localFileName)){
                                        activity.cacheService.setItemFlag(fileName,true);
                                    }else{
                                        activity.cacheService.setItemStatus(fileName,CacheItem.CacheItemStatus.NONE);
                                    }
                                    stale=true;
                                }

                                CacheItem.CacheItemStatus cacheStatus=cacheItem.status;
                                // Queued downloads are requested only over Wi-Fi, and only for
                                // downloadable items that are not live streams.
                                if(wifiAvailable && cacheStatus == CacheItem.CacheItemStatus.QUEUED){
                                    if(item.isDownloadable() && !item.type.isLiveStream()){
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if((cacheStatus == CacheItem.CacheItemStatus.PLAYING
                                        || cacheStatus ==CacheItem.CacheItemStatus.STREAMING)
                                        && (!playlistSync || !isPlaying)){
                                    activity.cacheService.setItemStatus(fileName,CacheItem.CacheItemStatus.STOPPED);
                                    stale=true;
                                }

                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(playlistSync && isPlaying){
                                if(activity.audioService.isPlaying()){
                                    if(activity.audioService.isStreaming()){
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheItemStatus.STREAMING);
                                    }else{
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    stale=true;
                                }else if(activity.audioService.isPaused()){
                                    activity.cacheService.setItemStatus(fileName,CacheItem.CacheItemStatus.PAUSED);
                                    stale=true;
                                }
                            }
                        }
                    }
                }
                else{
                    // Without the service, only the downloaded flag and DOWNLOADED status are
                    // reconciled, and the playing states are left alone.
                    int size=activity.playlist.size();
                    AudioItem item;
                    for(int i=0;i < size && !isCancelled();i++){
                        item=activity.playlist.getItem(i);
                        if(item!=null) {
                            String fileName = item.uri;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (netAvailable && activity.isCachedFileAvailable(cacheItem.localFileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (netAvailable && activity.isCachedFileAvailable(cacheItem.localFileName)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    }else{
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                stale = true;
                            }
                        }
                    }
                }
            }
            return stale;
        }

        @Override
        protected final void onPostExecute(Object r) {
            // Runs on the main thread, and the list is redrawn only when something changed and the
            // task was not cancelled.
            Boolean stale=(Boolean)r;
            if(!isCancelled() && stale && activity.recyclerView!=null){
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
    /**
     * Created on each cache service connection and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
