/*
 * Runs a bottom-anchored, full-width dialog that lists the videos of a folder and sends them to a
 * cast device through VideoCastManager and a headless VideoCastControllerFragment. onCreate
 * restores the item index, remote flag and file list, then wires the UI, the cast manager and the
 * fragment. FileSystemOpenHelper later calls onReady(files, fileSystem), which loads the sibling
 * list if needed and then runs onReady() to show or start the current file. The fragment reports
 * progress and status back through the IVideoCastController methods. mCastConsumer reacts to
 * device availability and starts casting the current file once an application connects.
 */
package com.velvatra.superexplorer2.plugins.videocast;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemOpenHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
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

import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Dialog activity that controls casting of the videos of a folder.
 */
public class VideoCast extends DialogActivity implements View.OnClickListener, IVideoCastController,
        DiscreteSeekBar.OnProgressChangeListener, FileSystemOpenHelper.EventListener {

    /**
     * Sibling videos of the opened file; null until restored from saved state or the intent, or
     * loaded by FileListLoader, and the navigation buttons stay disabled while it is null.
     */
    List<SEFile> mAllFiles;
    FileSystem mFileSystem;
    PlayPauseView mPlayPause;
    ImageButton mNext, mPrevious;

    private ImageView mAlbumArt;
    private OnVideoCastControllerListener mListener;
    private CircularProgressButton mProgressButton;
    private FileSystemOpenHelper mFileSystemOpenHelper;
    private VideoCastManager mCastManager;
    private TextView mDurationText;
    private TextView mPositionText;
    private TextView mTitle;
    TextView mArtist;
    private DiscreteSeekBar mProgressBar;
    private SeekBar mFakeSeekbar;
    private SEFile mFile;
    VideoCastControllerFragment mVideoCastControllerFragment;
    /**
     * True while a cast session has media loaded or is connected; it gates play/pause, seeking,
     * volume keys and remote loading, and decides whether onStop lets the file system close.
     */
    boolean mRemotePlay;
    /**
     * Last position and duration from updateSeekbar; both are divided by 1000 before formatting,
     * and the position is where casting resumes on connect.
     */
    int mCurrentDuration, mCurrentPosition;
    /**
     * Index into mAllFiles; -1 means not yet known, and onReady() then derives it from mFile.
     */
    private int mCurrentItemPosition = -1;
    int mAlbumArtPadding, mDefaultPadding;
    CastButton mCastButton;
    /**
     * Volume step handed to the cast manager for each volume key press while casting.
     */
    private float mVolumeIncrement = 0.05f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_music_player);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        mAlbumArt = (ImageView) findViewById(R.id.album_art);
        mProgressButton = (CircularProgressButton) findViewById(R.id.progressCircle);

        //Player controller components
        mProgressBar = (DiscreteSeekBar) findViewById(R.id.progressBar);
        mProgressBar.setOnProgressChangeListener(this);
        // The bar works in per-mille of the duration, so 1000 means the end of the video.
        mProgressBar.setMax(1000);
        mProgressBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {

            @Override
            public int transform(int i) {
                // Unused because useStringTransform returns true, so the bubble shows
                // transformToString instead.
                return 0;
            }

            @Override
            public String transformToString(int i) {
                // Converts the per-mille thumb value to a time, e.g. i=250 with duration 200000
                // gives 50000, and 50 is passed to formatPlayerTime.
                int realPosition = (int) (i * 1f / 1000 * mCurrentDuration);
                return Utils.formatPlayerTime(realPosition / 1000);
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }
        });

        //Used to pass seek positions to the cast controller fragment
        mFakeSeekbar = new SeekBar(this);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.loading);
        mArtist = (TextView) findViewById(R.id.artist);
        mArtist.setTextSize(12);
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

        //Cast button
        mCastButton = (CastButton) findViewById(R.id.button_cast);
        mCastButton.setCastConsumer(mCastConsumer);

        if (savedInstanceState != null) {
            // A restored index wins over the intent, so recreation keeps the item the user moved
            // to.
            mCurrentItemPosition = savedInstanceState.getInt("position", -1);
            mRemotePlay = savedInstanceState.getBoolean("remote", false);
        }

        if (mCurrentItemPosition < 0) {
            // playFile writes the current index back into this extra, so reopening from the
            // notification lands on the same item.
            mCurrentItemPosition = getIntent().getIntExtra("itemPosition", -1);
        }
        // Saved state from saveState is tried first, then the list stored in the intent by the
        // loader, which avoids reloading the folder.
        mAllFiles = (List<SEFile>) getState("allFiles");

        if (mAllFiles == null) {
            mAllFiles = getIntent().getParcelableArrayListExtra("allFiles");
        }

        if (mAllFiles == null) {
            // The buttons stay dimmed until FileListLoader supplies the list in onReady(files,
            // fileSystem).
            setEnabled(mPlayPause, false);
            setEnabled(mNext, false);
            setEnabled(mPrevious, false);
        }

        mCastManager = VideoCastManager.initialize(SEApp.get(), "CC1AD845", getClass(), null);
        mFileSystemOpenHelper = FileSystemOpenHelper.forActivity(this, this);
        mCastManager.enableFeatures(6);
        mCastManager.addMediaRouterButton(mCastButton);
        // The same consumer also goes to the CastButton above; onDestroy removes it from the
        // manager only.
        mCastManager.addVideoCastConsumer(mCastConsumer);
        mCastManager.setStopOnDisconnect(true); //If disconnected, stop everything
        // Reusing this activity's intent lets the notification reopen it with the stored item
        // index and list.
        mCastManager.setNotificationIntent(getIntent());  //Touching the notification reopens this activity

        //Resume the remote state if a cast session is already active
        try {
            // On either exception the flag keeps the value restored from the bundle.
            mRemotePlay = mCastManager.isRemoteMediaLoaded() || mCastManager.isConnected();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            SELog.i(e);
        }

        //Player.
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is found by tag so a recreated activity reuses the existing one instead of
        // adding a second.
        mVideoCastControllerFragment = (VideoCastControllerFragment) fm.findFragmentByTag("task");

        // If not started, start a new task fragment
        if (mVideoCastControllerFragment == null) {
            mVideoCastControllerFragment = new VideoCastControllerFragment();
            fm.beginTransaction().add(mVideoCastControllerFragment, "task").commit();
            // A new fragment becomes the listener; setOnVideoCastControllerChangedListener then
            // stores the same non-null reference.
            mListener = mVideoCastControllerFragment;
            setOnVideoCastControllerChangedListener(mListener);
        } else {
            mListener = mVideoCastControllerFragment;
            // An existing fragment is told the activity was recreated so it can bind to the new
            // instance.
            mListener.onConfigurationChanged();
        }
    }

    /**
     * Enables or disables a view and dims it when disabled.
     *
     * @param view its view.
     * @param enabled enabled status
     */
    void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Half alpha marks disabled controls, since the plain views give no visual cue of their
        // own.
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Close the file system only when not playing remotely
        mFileSystemOpenHelper.setCloseFileSystem(!mRemotePlay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real exit from a configuration change, so cached thumbnails for
        // the list are released only when the dialog truly closes.
        if (isFinishing() && mAllFiles != null) {
            ThumbnailManager.getInstance().clear(mAllFiles);
        }
        // Unregistering stops the shared cast manager from calling back into a destroyed activity.
        mCastManager.removeVideoCastConsumer(mCastConsumer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list goes through saveState rather than the bundle; the index and remote flag go
        // into the bundle and are read back in onCreate.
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

    void onReady() {
        // Both the list and the file system are required; if either is missing the call does
        // nothing.
        if (mAllFiles == null || getFileSystem() == null) {
            return;
        }

        showLoading(false);
        // With a known index, as after recreation, only the display is refreshed, so an active
        // cast is not restarted.
        if (mCurrentItemPosition >= 0) {
            SEFile file = mAllFiles.get(mCurrentItemPosition);
            updateFileInformation(file);
        } else {
            SEFile file = mFile;
            // The first opened file is located in the list; if it is absent indexOf yields -1, but
            // the file is still played.
            mCurrentItemPosition = mAllFiles.indexOf(file);
            playFile(file);
        }
        updatePlayButtonState();
    }

    void playFile(SEFile file) {
        // Virtual entries are unwrapped so display and casting use the real file.
        if (file.getLocationType() == LocationType.VIRTUAL) {
            file = ((VirtualFile) file).getRealFile();
        }
        updateFileInformation(file);
        // Locally this only updates the display; media is sent only when a cast session is active,
        // starting at position 0.
        if (mRemotePlay) {
            Bundle bundlePlay = OpenManager.prepareFileForCast(getIntent(), file, mFileSystem);
            mVideoCastControllerFragment.play(bundlePlay, true, 0);
        }
        mProgressBar.setProgress(0);
        getIntent().putExtra("itemPosition", mCurrentItemPosition); //keep the position for when the activity is reopened
    }

    /**
     * Resets the bar, shows the paused button and drops remote mode; it does nothing if not
     * casting.
     */
    void switchToLocal() {
        if (mRemotePlay) {
            // The duration text is kept while the position moves to zero.
            updateProgress(0, mCurrentDuration);
            setPlayButtonState(0);
            mRemotePlay = false;
        }
    }

    void updateFileInformation(SEFile file) {
        if (file.getLocationType() == LocationType.VIRTUAL) {
            file = ((VirtualFile) file).getRealFile();
        }

        String displayName = file.getDisplayName();
        mTitle.setText(displayName);
        // The description is set only while casting; otherwise the artist line keeps what the cast
        // consumer wrote, such as the no-device warning.
        if (mRemotePlay) {
            mArtist.setText(getDescription(file));
        }

        // Real thumbnails get a 2dp inset, while fallback icons get the larger default margin.
        DefaultDisplayRule mDisplayRule = new DefaultDisplayRule() {

            @Override
            public void displayThumbnail(Thumbnail thumbnail, ImageView imageView) {
                super.displayThumbnail(thumbnail, imageView);
                imageView.setPadding(mAlbumArtPadding, mAlbumArtPadding, mAlbumArtPadding, mAlbumArtPadding);
            }

            @Override
            public void displayIcon(Drawable icon, ImageView imageView) {
                super.displayIcon(icon, imageView);
                imageView.setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
            }
        };
        ThumbnailManager.getInstance().displayThumbnail(file, getFileSystem(), mAlbumArt, mDisplayRule);
    }

    /**
     * Extracts a short metadata description of a local file.
     *
     * @param file audio or video.
     * @return the description for local files, null otherwise.
     */
    final String getDescription(SEFile file) {
        return file.getLocationType() == LocationType.LOCAL ? Utils.extractSimpleVideoMetadata(file) : null;
    }

    public void playPause() {
        // Nothing happens while not casting; any exception from the fragment is logged and shown
        // through onError.
        if (mRemotePlay) {
            try {
                mVideoCastControllerFragment.onPlayPauseClicked(mPlayPause);
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    public void next() {
        // Wraps around, e.g. with 3 files index 2 becomes 3, which equals the size and resets to
        // 0.
        if (mAllFiles.size() > 0) {
            mCurrentItemPosition++;
            if (mCurrentItemPosition == mAllFiles.size()) {
                mCurrentItemPosition = 0;
            }
            playFile(mAllFiles.get(mCurrentItemPosition));
        }
    }

    public void previous() {
        if (mAllFiles.size() > 0) {
            mCurrentItemPosition--;
            // Wraps the other way, e.g. index 0 becomes -1 and then size - 1.
            if (mCurrentItemPosition < 0) {
                mCurrentItemPosition = mAllFiles.size() - 1;
            }
            playFile(mAllFiles.get(mCurrentItemPosition));
        }
    }

    public SEFile getPlayingFile() {
        // Null before onReady() has set an index.
        return mCurrentItemPosition < 0 ? null : mAllFiles.get(mCurrentItemPosition);
    }

    void updatePlayButtonState() {
        // Any status other than playing, such as paused, idle or buffering, shows the paused
        // button.
        boolean isPlaying = mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING;
        setPlayButtonState(isPlaying ? 1 : 0);
    }

    void setPlayButtonState(int state) {
        // Callers pass 1 for playing and 0 otherwise.
        mPlayPause.setState(state);
    }

    public void updateProgress(int position, int duration) {
        this.mCurrentPosition = position;
        this.mCurrentDuration = duration;
        mDurationText.setText(Utils.formatPlayerTime(duration / 1000));
        mPositionText.setText(Utils.formatPlayerTime(position / 1000));
        // While the user drags, the bar is left alone so it does not jump under the finger; the
        // fraction from getPercentFloat is scaled to the 0..1000 range.
        if (!mProgressBar.isDragging()) {
            mProgressBar.setProgress((int) (1000 * Utils.getPercentFloat(position, duration)));
            // Reaching or passing the duration resets the button; a zero duration with zero
            // position also does this.
            if (duration <= position) {
                setPlayButtonState(0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                playPause();
                break;
            case R.id.btn_previous:
                previous();
                break;
            case R.id.btn_next:
                next();
                break;
            default:
                break;
        }
    }

    /**
     * Intentionally empty; a seek is sent only when the thumb is released.
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        int progress = seekBar.getProgress();

        // Converts per-mille to an absolute position, e.g. progress 500 with duration 90000 gives
        // percent 0.5 and realProgress 45000.
        float percent = progress * 1f / 1000;
        int realProgress = (int) (mCurrentDuration * percent);
        if (mRemotePlay) {
            // The hidden SeekBar carries the absolute position, because the fragment reads its
            // seek target from a SeekBar.
            mFakeSeekbar.setMax(mCurrentDuration);
            mFakeSeekbar.setProgress(realProgress);
            mVideoCastControllerFragment.onStopTrackingTouch(mFakeSeekbar);
        }
    }

    public void onBufferingChanged(boolean isBuffering) {
        // The loading indicator doubles as the buffering spinner.
        showLoading(isBuffering);
    }

    public void onError() {
        mTitle.setText(R.string.error);
        // The error colour persists until onCastAvailabilityChanged sets the artist colour again.
        mArtist.setTextColor(getResources().getColor(R.color.color_error));
        mArtist.setText(getString(R.string.unable_to_play));
    }

    @Override
    public void onError(Exception e) {
        SELog.w(e);
        onError();
    }

    @Override
    public void onReady(List<SEFile> files, FileSystem fileSystem) {
        // Called by FileSystemOpenHelper; the first opened file becomes the one to play when no
        // index is known.
        this.mFileSystem = fileSystem;
        this.mFile = files.get(0);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                onReady();
            }
        };

        // Without a list, siblings are loaded with a type filter derived from the opened file's
        // name, and onReady() runs only after the load completes.
        if (mAllFiles == null) {
            new FileListLoader(fileSystem, FileTypeHelper.createFilter(mFile.getName())) {

                @Override
                protected void onPostExecute(List<SEFile> result) {
                    if (result != null) {
                        mAllFiles = result;
                        // Stored in the intent so a recreated activity or the notification can
                        // skip reloading.
                        getIntent().putParcelableArrayListExtra("allFiles", (ArrayList<? extends Parcelable>) result);
                        setEnabled(mPlayPause, true);
                        setEnabled(mNext, true);
                        setEnabled(mPrevious, true);
                        runnable.run();
                    } else {
                        // A null result means the folder could not be listed, so an error is shown
                        // and onReady() never runs.
                        onError();
                    }
                }
            }.execute(mFile);
        } else {
            runnable.run();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys adjust the cast device only while casting and when the manager consumes
        // them; otherwise normal handling applies.
        return (mRemotePlay && mCastManager.onDispatchVolumeKeyEvent(event, mVolumeIncrement))
                || super.dispatchKeyEvent(event);
    }

    /**
     * The activity draws its own title, description and thumbnail, so the controller's image and
     * text lines are ignored.
     */
    @Override
    public void setImage(Bitmap iconBitmap) {
    }

    @Override
    public void setLine1(String line1) {
    }

    @Override
    public void setLine2(String line2) {
    }

    @Override
    public void setPlaybackStatus(int state) {
        // Buffering shows only the spinner and leaves the play button as it was.
        switch (state) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                showLoading(false);
                setPlayButtonState(1);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                showLoading(false);
                setPlayButtonState(0);
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                showLoading(false);
                setPlayButtonState(0);
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                showLoading(true);
                break;
            default:
                break;
        }
    }

    public void setOnVideoCastControllerChangedListener(OnVideoCastControllerListener listener) {
        // A null listener is ignored, keeping the previous one.
        if (null != listener) {
            this.mListener = listener;
        }
    }

    @Override
    public void setStreamType(int streamType) {
    }

    @Override
    public void updateSeekbar(int position, int duration) {
        updateProgress(position, duration);
    }

    @Override
    public void updateControllersStatus(boolean enabled) {
    }

    @Override
    public void showLoading(boolean show) {
        // INVISIBLE rather than GONE keeps the layout stable when the spinner toggles.
        mProgressButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void closeActivity() {
        switchToLocal();
    }

    @Override
    public void adjustControllersForLiveStream(boolean isLive) {
    }

    @Override
    public void updateClosedCaption(int i) {
    }

    private VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            // The cast button is hidden when no device is present, and the artist line switches
            // between the file description and a warning.
            mCastButton.setVisibility(castPresent ? View.VISIBLE : View.GONE);
            if (castPresent) {
                if (mAllFiles != null && getPlayingFile() != null) {
                    mArtist.setText(getDescription(getPlayingFile()));
                }
                mArtist.setTextColor(SEResources.getColorFromTheme(android.R.attr.textColorSecondary));
            } else {
                mArtist.setText(R.string.no_chromecast_available);
                mArtist.setTextColor(SEResources.get().getColor(R.color.color_warning));
            }
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            //Start casting the current file from the current position
            SEFile playingFile = getPlayingFile();
            // Casting resumes the current file from the last reported position; remote mode is set
            // even when no file is selected yet.
            if (playingFile != null) {
                Bundle bundlePlay = OpenManager.prepareFileForCast(getIntent(), playingFile, mFileSystem);
                mVideoCastControllerFragment.play(bundlePlay, true, mCurrentPosition);
            }
            mRemotePlay = true;
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            SELog.w("onFailed: ", statusCode);
            // Hides the spinner so a failed request does not leave it spinning.
            showLoading(false);
        }

        @Override
        public boolean onApplicationConnectionFailed(int errorCode) {
            SELog.w("onApplicationConnectionFailed: ", errorCode);
            // Logged, then left to the base handling.
            return super.onApplicationConnectionFailed(errorCode);
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            // Only logged; setStopOnDisconnect in onCreate already governs what stops.
            SELog.w("onApplicationDisconnected: ", errorCode);
        }

        @Override
        public boolean onConnectionFailed(ConnectionResult result) {
            // Logged, then left to the base handling for its return value.
            SELog.w(result.toString());
            return super.onConnectionFailed(result);
        }
    };
}
