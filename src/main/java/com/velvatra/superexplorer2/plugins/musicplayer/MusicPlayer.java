/*
 * Shows a compact music player dialog for a playlist of audio files and drives playback either
 * locally through a bound PlayerService or remotely on a cast device through a
 * VideoCastControllerFragment. Three inputs arrive asynchronously: the service binding, the opened
 * file system from FileSystemOpenHelper, and the playlist (saved state, intent extra, or a
 * FileListLoader scan). The no-argument onReady runs after each of them and proceeds only once all
 * three are present. The mRemotePlay flag picks which backend every control, seek and progress
 * update goes to. A cast connection hands the current track and position to the cast device, and
 * closeActivity hands it back locally.
 */
package com.velvatra.superexplorer2.plugins.musicplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.DialogActivity;
import com.velvatra.superexplorer2.common.gui.CastButton;
import com.velvatra.superexplorer2.common.gui.playpause.PlayPauseView;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemOpenHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.plugins.imageviewer.FileListLoader;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.display.DefaultDisplayRule;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.cast.player.IVideoCastController;
import com.google.sample.castcompanionlibrary.cast.player.OnVideoCastControllerListener;
import com.google.sample.castcompanionlibrary.cast.player.VideoCastControllerFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class MusicPlayer extends DialogActivity implements View.OnClickListener,
        IVideoCastController, DiscreteSeekBar.OnProgressChangeListener,
        FileSystemOpenHelper.EventListener, PlayerService.EventListener {

    //CAST
    CastButton mCastButton;
    /**
     * Cast session manager set up in onCreate. It reports connection events to mCastConsumer and
     * takes volume keys while casting.
     */
    private VideoCastManager mCastManager;
    /**
     * Headless fragment kept under the tag "task" so it can be found again after the activity is
     * recreated. Remote play, pause and seek go through it.
     */
    VideoCastControllerFragment mVideoCastControllerFragment;
    //OnVideoCastControllerChangedListener
    private OnVideoCastControllerListener mListener;

    private ImageView mAlbumArt;
    PlayPauseView mPlayPause;
    ImageButton mPrevious, mNext;
    private TextView mPositionText;
    private TextView mDurationText;
    private CircularProgressButton mProgressButton;
    private TextView mTitle, mArtist;
    private DiscreteSeekBar mProgressBar;
    /**
     * Never shown. onStopTrackingTouch fills in its max and progress so the cast fragment's
     * SeekBar-based seek callback can read a position in milliseconds.
     */
    private SeekBar mFakeSeekbar;
    /**
     * Both are in milliseconds and are set only by updateProgress, from the local service or from
     * the cast updateSeekbar callback.
     */
    int mCurrentDuration, mCurrentPosition;

    /**
     * The first file delivered by the file-system callback. The playlist starts from it when no
     * saved position exists.
     */
    private SEFile mFile; //file passed to the activity
    List<SEFile> mAllFiles; //playlist
    FileSystem mFileSystem;
    private FileSystemOpenHelper mFileSystemOpenHelper;
    /**
     * Index into mAllFiles of the current track. -1 means not yet known, or that the opened file
     * is not in the list.
     */
    private int mCurrentItemPosition = -1;
    /**
     * Volume step passed to the cast manager for each volume key press while casting.
     */
    private float mVolumeIncrement = 0.05f;

    PlayerService mPlayerService;
    /**
     * Saved and restored with the instance state, then overwritten from the cast manager's state
     * in onCreate.
     */
    boolean mRemotePlay; //playing on the cast device
    int mAlbumArtPadding, mDefaultPadding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_music_player);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Anchors the dialog window to the bottom right at full width.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        mAlbumArt = (ImageView) findViewById(R.id.album_art);
        mAlbumArt.setBackgroundColor(SEResources.getDarkerBackgroundColor());
        mProgressButton = (CircularProgressButton) findViewById(R.id.progressCircle);
        mProgressBar = (DiscreteSeekBar) findViewById(R.id.progressBar);
        mProgressBar.setOnProgressChangeListener(this);
        // The bar works in thousandths of the track. For example, progress 250 on a 200000 ms
        // track is 50000 ms.
        mProgressBar.setMax(1000);
        mProgressBar.setNumericTransformer(
                new DiscreteSeekBar.NumericTransformer() {
                    @Override
                    public int transform(int value) {
                        return 0;
                    }

                    @Override
                    public boolean useStringTransform() {
                        return true;
                    }

                    @Override
                    public String transformToString(int value) {
                        // Turns the bar value into a time label. Value 250 with mCurrentDuration
                        // 200000 gives 0.25 × 200000 = 50000 ms, and 50000 / 1000 = 50 seconds are
                        // formatted.
                        return Utils.formatPlayerTime((int) (value * 1.0f / 1000.0f
                                * mCurrentDuration) / 1000);
                    }
                }
        );
        //Fake seekbar that is used to transmit info to CAST
        mFakeSeekbar = new SeekBar(this);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.loading);
        mArtist = (TextView) findViewById(R.id.artist);
        mPositionText = (TextView) findViewById(R.id.text_progress);
        mDurationText = (TextView) findViewById(R.id.text_duration);
        mPlayPause = (PlayPauseView) findViewById(R.id.btn_play);
        mPlayPause.setOnClickListener(this);
        mNext = (ImageButton) findViewById(R.id.btn_previous);
        mNext.setOnClickListener(this);
        mPrevious = (ImageButton) findViewById(R.id.btn_next);
        mPrevious.setOnClickListener(this);

        mDefaultPadding = getResources().getDimensionPixelSize(R.dimen.margin_default);
        mAlbumArtPadding = ResUtils.convertDpToPx(2);

        mCastButton = (CastButton) findViewById(R.id.button_cast);
        mCastButton.setCastConsumer(mCastConsumer);

        Intent serviceIntent = new Intent(this, PlayerService.class);
        startService(serviceIntent);
        // The service is started as well as bound, so it outlives the unbind in onDestroy. It is
        // stopped only when a finishing, non-casting activity stops it explicitly.
        bindService(serviceIntent, mServiceConnection, Service.BIND_AUTO_CREATE);

        // A saved position takes precedence over the intent extra. The intent is read only while
        // the position is still negative.
        if (savedInstanceState != null) {
            mCurrentItemPosition = savedInstanceState.getInt("position", -1);
            mRemotePlay = savedInstanceState.getBoolean("remote", false);
        }
        if (mCurrentItemPosition < 0) { //get the position from the intent
            mCurrentItemPosition = getIntent().getIntExtra("itemPosition", -1);
        }

        //if activity is resumed after death get the list of files from the saved state
        mAllFiles = (List<SEFile>) getState("allFiles");
        if ((mAllFiles) == null) {
            mAllFiles = getIntent().getParcelableArrayListExtra("allFiles");
        }
        // Without a playlist the controls are dimmed and disabled. They are re-enabled once
        // FileListLoader delivers the list in onReady(files, fileSystem).
        if (mAllFiles == null) {
            setEnabled(mPlayPause, false);
            setEnabled(mNext, false);
            setEnabled(mPrevious, false);
        }
        // Opening the file system is asynchronous. The result comes back through onReady(files,
        // fileSystem) on this activity.
        mFileSystemOpenHelper = FileSystemOpenHelper.forActivity(this, this);

        //CAST
        mCastManager = VideoCastManager.initialize(SEApp.get(), "CC1AD845",
                this.getClass(), null);
        mCastManager.enableFeatures(6);
        mCastManager.addMediaRouterButton(mCastButton);
        mCastManager.addVideoCastConsumer(mCastConsumer);
        mCastManager.setStopOnDisconnect(true);
        mCastManager.setNotificationIntent(getIntent());
        try {
            // A loaded or connected cast session means playback is remote. If the check throws,
            // the value restored from the saved state is kept.
            mRemotePlay = mCastManager.isRemoteMediaLoaded() || mCastManager.isConnected();
        } catch (TransientNetworkDisconnectionException |
                NoConnectionException e) {
            SELog.i(e);
        }

        FragmentManager fm = getSupportFragmentManager();
        mVideoCastControllerFragment = (VideoCastControllerFragment) fm
                .findFragmentByTag("task");
        // A new fragment is added and registered as the listener. An existing one, surviving a
        // recreation, is reused and told about the configuration change instead.
        if (mVideoCastControllerFragment == null) {
            mVideoCastControllerFragment = new VideoCastControllerFragment();
            fm.beginTransaction().add(mVideoCastControllerFragment, "task").commit();
            mListener = mVideoCastControllerFragment;
            this.setOnVideoCastControllerChangedListener(mListener);
        } else {
            mListener = mVideoCastControllerFragment;
            // perform orientation change, if needed
            mListener.onConfigurationChanged();
        }
    }

    /**
     * Greys out a disabled control by halving its alpha as well as disabling it.
     */
    void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1 : 0.5f);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registers this activity for service events and hands over the activity intent before
            // trying to start, because the service may be the last of the three inputs to arrive.
            mPlayerService = ((PlayerService.PlayerBinder) binder).getService();
            mPlayerService.setEventListener(MusicPlayer.this);
            mPlayerService.setPlayerIntent(getIntent());
            onReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Passes false while casting, so the file system is not marked for closing while the cast
        // device may still stream from it.
        mFileSystemOpenHelper.setCloseFileSystem(!mRemotePlay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUpdateRunnable.cancel();
        unbindService(mServiceConnection);
        // Playback and the started service are stopped only on a real finish without casting. A
        // configuration change or an active cast leaves the service running.
        if (isFinishing()) {
            if (!mRemotePlay) {
                if (mPlayerService != null) {
                    mPlayerService.stopPlayback();
                    mPlayerService.setEventListener(null);
                    mPlayerService = null;
                }
                stopService(new Intent(this, PlayerService.class));
            }
            if (mAllFiles != null) {
                ThumbnailManager.getInstance().clear(mAllFiles);
            }
        }
        mCastManager.removeVideoCastConsumer(mCastConsumer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The playlist goes through saveState while position and remote flag go into the bundle.
        // onCreate reads both back in the same way.
        saveState("allFiles", mAllFiles);
        outState.putInt("position", mCurrentItemPosition);
        outState.putBoolean("remote", mRemotePlay);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public FileSystem getFileSystem() {
        return mFileSystem;
    }

    /**
     * Called from the service connection, from the file-system callback, and after the playlist
     * loads. Whichever comes last passes this guard and continues.
     */
    void onReady() {
        if (mPlayerService == null || mAllFiles == null || getFileSystem() == null) {
            return;
        }
        // A known position means playback was already set up, so only the screen is refreshed and
        // the seekbar polling is restarted for local play. Otherwise the opened file is located in
        // the playlist and started.
        if (mCurrentItemPosition >= 0) {
            updateFileInformation(mAllFiles.get(mCurrentItemPosition));
            if (!mRemotePlay && mPlayerService.isLoaded()) {
                mUpdateRunnable.run(); //updates seekbar
            }
            showLoading(false);
            updatePlayButtonState();
        } else {
            SEFile file = mFile;
            // May yield -1 if the opened file is absent from the list. getPlayingFile then returns
            // null.
            mCurrentItemPosition = mAllFiles.indexOf(file);
            playFile(file);
        }
    }

    void playFile(SEFile file) {
        if (mRemotePlay) {
            Bundle bundle = OpenManager.prepareFileForCast(getIntent(), file, mFileSystem);
            // Remote playback always starts the new track at position 0 with autoplay.
            mVideoCastControllerFragment.play(bundle, true, 0);
            updateFileInformation(file);
        } else {
            try {
                // Skips restarting when the service already plays this file, so reopening the
                // dialog keeps the current playback.
                if (!file.equals(mPlayerService.getPlayingFile())) {
                    // start new player
                    mPlayerService.playFile(file, getFileSystem());
                }
                updateFileInformation(file);
                setPlayButtonState(1);
            } catch (IOException e) {
                onError(e);
            }
        }
        mProgressBar.setProgress(0);
        // Writes the index back so later reads of itemPosition from this intent, including those
        // in onCreate, find the current track.
        getIntent().putExtra("itemPosition", mCurrentItemPosition);
    }

    //When cast disconnects
    void switchToLocal() {
        // Nothing is done unless playback was remote. The local player resumes at
        // mCurrentPosition, the last position reported by the cast device.
        if (mRemotePlay) {
            if (mPlayerService != null) {
                SEFile file = getPlayingFile();
                if (!file.equals(mPlayerService.getPlayingFile())) {
                    // start new player
                    try {
                        mPlayerService.playFile(file, mFileSystem, mCurrentPosition);
                    } catch (Exception e) {
                        onError(e);
                    }
                } else {
                    // set the seek to last position and play
                    mPlayerService.seek(mCurrentPosition);
                    // The service was paused when casting began, so toggling here resumes it at
                    // the seeked position.
                    mPlayerService.togglePlayPause();
                    mUpdateRunnable.run();
                }
            }
            mRemotePlay = false;
        }
    }

    void updateFileInformation(SEFile file) {
        String title, artist;

        // Virtual files are resolved to their real file before reading metadata or the thumbnail.
        if (file.getLocationType() == SEFile.LocationType.VIRTUAL) {
            file = ((VirtualFile) file).getRealFile(); //if is virtual file, use real file
        }

        title = file.getDisplayName();
        // Local files get embedded tags. The title falls back to the display name when the tag is
        // empty. If the retriever throws, the title keeps the display name and the artist stays
        // null.
        if (file.getLocationType() == SEFile.LocationType.LOCAL) {
            artist = null;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file.getPath());
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                title = Utils.isStringEmpty(title) ? file.getDisplayName() : title;
            } catch (Exception e) {
                SELog.e(e);
            } finally {
                try {
                    mmr.release();
                } catch (Exception e) {
                    SELog.e(e);
                }
            }
        } else {
            // Non-local files are not opened. Artist and title come from the file name instead.
            String[] sArtistTitle = extractArtistAndTitle(file.getName());
            title = sArtistTitle[1];
            artist = sArtistTitle[0];
        }

        mTitle.setText(title);
        mArtist.setText(artist);

        ThumbnailManager.getInstance().displayThumbnail(file, getFileSystem(), mAlbumArt
                , new DefaultDisplayRule() {
                    @Override
                    public void displayThumbnail(Thumbnail thumbnail, ImageView imageView) {
                        super.displayThumbnail(thumbnail, imageView);
                        // Real album art gets a thin 2 dp border, while the fallback icon gets the
                        // wider default margin.
                        imageView.setPadding(mAlbumArtPadding, mAlbumArtPadding
                                , mAlbumArtPadding, mAlbumArtPadding);
                    }

                    @Override
                    public void displayIcon(Drawable icon, ImageView imageView) {
                        super.displayIcon(icon, imageView);
                        imageView.setPadding(mDefaultPadding, mDefaultPadding
                                , mDefaultPadding, mDefaultPadding);
                    }
                });
    }

    /**
     * Returns {artist, title}. "Artist - Song.mp3" gives {"Artist", "Song.mp3"}. "A - B - C" gives
     * {"A", "B - C"} because the title is everything after the first separator. A name with
     * neither separator gives {null, name}.
     */
    private String[] extractArtistAndTitle(String fileName) {
        String[] artistTitle = new String[2];
        String[] array = fileName.split(" - ");
        if (array.length < 2) {
            // The underscore form is tried only when the spaced separator is not found.
            array = fileName.split("_-_");
        }
        if (array.length >= 2) {
            artistTitle[0] = array[0];
            // Both separators are three characters long, so skipping array[0].length() + 3
            // characters lands right after the first separator either way.
            artistTitle[1] = fileName.substring(array[0].length() + 3);
        } else {
            artistTitle[1] = fileName;
        }
        return artistTitle;
    }

    // Play Pause View callbacks
    public void playPause() {
        if (mRemotePlay) {
            try {
                // While casting, the fragment toggles the remote player. The button state then
                // follows setPlaybackStatus rather than being set here.
                mVideoCastControllerFragment.onPlayPauseClicked(mPlayPause);
            } catch (Exception e) {
                onError(e);
            }
        } else {
            mPlayerService.togglePlayPause();
            updatePlayButtonState();
        }
    }

    /**
     * Wraps around. In a 3-item list, position 2 goes to 3, which becomes 0. From -1, an opened
     * file absent from the list, it goes to 0.
     */
    public void next() {
        if (mAllFiles.size() > 0) {
            ++mCurrentItemPosition;
            if (mCurrentItemPosition == mAllFiles.size()) {
                mCurrentItemPosition = 0;
            }
            playFile(mAllFiles.get(mCurrentItemPosition));
        }
    }

    public void previous() {
        if (mAllFiles.size() > 0) {
            --mCurrentItemPosition;
            // Wraps the other way. Position 0 goes to -1, which becomes size - 1.
            if (mCurrentItemPosition < 0) {
                mCurrentItemPosition = mAllFiles.size() - 1;
            }
            playFile(mAllFiles.get(mCurrentItemPosition));
        }
    }

    public SEFile getPlayingFile() {
        // -1 means that the opened file is not in the list.
        return mCurrentItemPosition < 0 ? null : mAllFiles.get(mCurrentItemPosition);
    }

    void updatePlayButtonState() {
        if (!mRemotePlay) {
            // Local state comes from the service. Remote state comes from the cast manager's
            // playback status.
            setPlayButtonState(mPlayerService.isPlaying() ? 1 : 0);
        } else {
            setPlayButtonState(mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING
                    ? 1 : 0);
        }
    }

    // 1 while playing, 0 otherwise
    void setPlayButtonState(int state) {
        mPlayPause.setState(state);
    }

    /**
     * Each run reads position and duration from the local service into updateProgress. It is
     * started with run() and stopped with cancel() when casting starts, while buffering and in
     * onDestroy.
     */
    ScheduledRunnable mUpdateRunnable = new ScheduledRunnable(200) {
        @Override
        protected void runBitchRun() {
            updateProgress(mPlayerService.getPosition(), mPlayerService.getDuration());
        }
    };

    /**
     * Shared by local polling and the cast updateSeekbar callback. Times arrive in milliseconds
     * and are divided by 1000 for the labels.
     */
    public void updateProgress(int currentPos, int currentDur) {
        mCurrentPosition = currentPos;
        mCurrentDuration = currentDur;
        mDurationText.setText(Utils.formatPlayerTime(currentDur / 1000));
        mPositionText.setText(Utils.formatPlayerTime(currentPos / 1000));
        // The bar is left alone while the user drags it, so the drag is not overwritten by
        // incoming positions.
        if (!mProgressBar.isDragging()) {
            float percentage = Utils.getPercentFloat(currentPos, currentDur);
            mProgressBar.setProgress((int) (percentage * 1000));
            // Reaching or passing the duration shows the paused icon. This also happens when both
            // values are 0.
            if (currentDur <= currentPos) {
                setPlayButtonState(0);
            }
        }
    }

    // onClick
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_previous:
                previous();
                break;
            case R.id.btn_play:
                playPause();
                break;
            case R.id.btn_next:
                next();
                break;
        }
    }

    // OnProgressChange
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Converts thousandths back to milliseconds. Progress 500 on a 180000 ms track seeks to
        // 90000 ms.
        int pos = (int) (mCurrentDuration * ((seekBar.getProgress() / 1000.0f)));
        if (mRemotePlay) {
            mFakeSeekbar.setMax(mCurrentDuration);
            mFakeSeekbar.setProgress(pos);
            mVideoCastControllerFragment.onStopTrackingTouch(mFakeSeekbar);
        } else {
            mPlayerService.seek(pos);
            // The position is read back from the service instead of using pos, so the screen shows
            // where the player actually ended up.
            updateProgress(mPlayerService.getPosition(), mCurrentDuration);
        }
    }

    // Other callbacks
    @Override
    public void onBufferingChanged(boolean buffering) {
        showLoading(buffering);
        // Position polling pauses while buffering and resumes when buffering ends.
        if (buffering) {
            mUpdateRunnable.cancel();
        } else {
            mUpdateRunnable.run();
        }
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onError(Exception e) {
        SELog.w(e);
        onError();
    }

    @Override
    public void onError() {
        mTitle.setText(R.string.error);
        // The artist line turns into a red-coloured error line. Nothing here resets that colour.
        mArtist.setTextColor(getResources().getColor(R.color.color_error));
        mArtist.setText(getString(R.string.unable_to_play));
    }

    // Callback when file system opens
    @Override
    public void onReady(final List<SEFile> files, final FileSystem fileSystem) {
        mFileSystem = fileSystem;
        // The first delivered file is the one opened. Its name chooses the file-type filter for
        // the playlist scan.
        mFile = files.get(0);
        // create runnable to start the action
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                onReady();
            }
        };
        if (mAllFiles == null) {
            // Without a playlist, files of the same type are loaded for mFile. Only a non-empty
            // result enables the controls and continues into onReady().
            new FileListLoader(fileSystem, FileTypeHelper.createFilter(mFile.getName())) {
                @Override
                protected void onPostExecute(List<SEFile> seFiles) {
                    if (seFiles != null && seFiles.size() > 0) {
                        mAllFiles = seFiles;
                        // The list is copied into an ArrayList when needed, because
                        // putParcelableArrayListExtra takes an ArrayList. The stored extra lets
                        // onCreate reuse it later.
                        List<SEFile> list = !(seFiles instanceof ArrayList) ? new ArrayList<>(seFiles) : seFiles;
                        getIntent().putParcelableArrayListExtra("allFiles", (ArrayList) list);
                        setEnabled(mPlayPause, true);
                        setEnabled(mNext, true);
                        setEnabled(mPrevious, true);
                        runnable.run();
                    } else {
                        onError();
                    }
                }
            }.execute(new SEFile[]{mFile});
        } else {
            runnable.run(); //playlist already exists
        }
    }

    // Android media volume change
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys adjust the cast device only while casting and only if the cast manager
        // handles the event. Otherwise normal dispatch applies.
        return (mRemotePlay && mCastManager.onDispatchVolumeKeyEvent(event, mVolumeIncrement))
                || super.dispatchKeyEvent(event);
    }

    // IVideoCastController implementation
    @Override
    public void setImage(Bitmap bitmap) {
    }

    @Override
    public void setLine1(String s) {
    }

    @Override
    public void setLine2(String s) {
    }

    @Override
    public void setPlaybackStatus(int state) {
        // Maps cast player states onto the loading indicator and the play button. IDLE only hides
        // the indicator, and any other state is ignored.
        switch (state) {
            case MediaStatus.PLAYER_STATE_IDLE:
                showLoading(false);
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                showLoading(false);
                setPlayButtonState(1);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                showLoading(false);
                setPlayButtonState(0);
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                showLoading(true);
                break;
        }
    }

    @Override
    public void setStreamType(int streamType) {
    }

    @Override
    public void updateSeekbar(int position, int duration) {
        // Cast position reports reuse the local progress path, so mCurrentDuration also tracks the
        // remote track.
        updateProgress(position, duration);
    }

    @Override
    public void updateControllersStatus(boolean enabled) {
    }

    @Override
    public void showLoading(boolean visible) {
        mProgressButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void closeActivity() {
        // The cast controller asking to close is treated as the cast session ending, so playback
        // moves back to the local service.
        switchToLocal();
    }

    @Override
    public void adjustControllersForLiveStream(boolean isLive) {
    }

    @Override
    public void updateClosedCaption(int mSubtitleTrackIndex) {
        // not implemented
    }

    public void setOnVideoCastControllerChangedListener(OnVideoCastControllerListener listener) {
        // A null listener is ignored and the previous one is kept.
        if (listener != null) {
            mListener = listener;
        }
    }

    private VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            // The cast button is shown only while a cast device is available.
            mCastButton.setVisibility(castPresent ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            SELog.w("onFailed: ", statusCode);
            showLoading(false);
        }

        @Override
        public boolean onConnectionFailed(ConnectionResult result) {
            SELog.w(result.toString());
            return super.onConnectionFailed(result);
        }

        @Override
        public boolean onApplicationConnectionFailed(int errorCode) {
            SELog.w("onApplicationConnectionFailed: ", errorCode);
            return super.onApplicationConnectionFailed(errorCode);
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            SELog.w("onApplicationDisconnected: ", errorCode);
        }

        // Sends the current track to the cast device at the last local position. It then pauses
        // the local player, switches the flag and stops local polling, so updates come only from
        // the cast side.
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                           boolean wasLaunched) {
            SEFile playingFile = getPlayingFile();
            if (playingFile != null) {
                Bundle bundle = OpenManager.prepareFileForCast(getIntent(), playingFile
                        , mFileSystem);
                mVideoCastControllerFragment.play(bundle, true, mCurrentPosition);
            }
            mPlayerService.pause();
            mRemotePlay = true;
            mUpdateRunnable.cancel();
        }
    };
}
