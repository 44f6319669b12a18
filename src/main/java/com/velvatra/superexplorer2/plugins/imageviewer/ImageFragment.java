/*
 * Shows one image file as a page of the image viewer, taking the file from the "file1" argument.
 * onActivityCreated calls prepareImageToLoad, which asks TempManager for a local copy; the
 * request's receiver passes that copy to onImageReadyToLoad, which has ThumbnailManager render a
 * screen-sized thumbnail into a zoomable ImageView and then notifies mDisplayCallback. The pending
 * copy request survives activity recreation: it is stored in the activity's state under a key
 * unique to this fragment instance. It is cancelled only when the fragment is removed or the
 * activity finishes. Failures put the progress button into a negative-progress state, and tapping
 * it then retries.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.PendingRequest;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.AnimatedThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailCallback;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.ViewUtils;

import java.util.Arrays;
import java.util.concurrent.Future;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * ImageViewer fragment that displays a single image
 */
public class ImageFragment extends Fragment {

    ImageView mImageView;
    /**
     * Serves as the delayed loading spinner, and as the retry button once onError has set its
     * progress to -1.
     */
    CircularProgressButton mProgressButton;
    /**
     * Created in onCreateView and set to null in onDestroy, so the thumbnail callback checks it
     * for null before updating zoom.
     */
    PhotoViewAttacher mPhotoViewAttacher;
    /**
     * Receives this fragment once its image is displayed; cleared in onDestroy so a late thumbnail
     * callback does not report to it.
     */
    AsyncReturn<ImageFragment> mDisplayCallback;

    /**
     * Local cached copy of file to load
     */
    private SEFile mLocalCopy;
    /**
     * Kept across activity recreation through saveState/getState; prepareImageToLoad reuses it
     * unless it has failed.
     */
    private PendingRequest<SEFile> mDownloadRequest;
    /**
     * Thumbnail job for the local copy; cancelled with interruption only when the fragment goes
     * away for good.
     */
    private Future<?> mFuture;

    /**
     * Ignores results that arrive after the fragment is detached. Any exception thrown while
     * reading the result or starting the thumbnail goes to onError, which shows the retry state.
     */
    private AsyncResultReceiver<SEFile> mCachedFileReceiver = new AsyncResultReceiver<SEFile>() {
        @Override
        public void onResultReceived(AsyncResult<SEFile> result) {
            if (!isDetached()) {
                try {
                    onImageReadyToLoad(result.getResult());
                } catch (Exception e) {
                    onError(e);
                }
            }
        }
    };

    /**
     * Shows the spinner only after a delay, so images that load quickly never flash it;
     * onThumbnailCreated cancels it.
     */
    ScheduledRunnable mShowSpin = new ScheduledRunnable(1500) {
        @Override
        protected void runBitchRun() {
            ViewUtils.fadeIn(mProgressButton, 200L);
        }
    };

    public FileSystem getFileSystem() {
        // Returns null while the fragment is not attached; this is the file system of the source
        // file.
        ImageViewer activity = (ImageViewer) getActivity();
        return activity == null ? null : activity.getFileSystem();
    }

    public FileSystem getLocalFileSystem() {
        // The cached local copy is read through this file system, not the source one.
        ImageViewer activity = (ImageViewer) getActivity();
        return activity == null ? null : activity.getLocalFileSystem();
    }

    public SEFile getFile() {
        Bundle arguments = getArguments();
        // With no arguments this is null, and prepareImageToLoad then starts no request.
        return arguments == null ? null : (SEFile) arguments.getParcelable("file1");
    }

    public void setDisplayCallback(AsyncReturn<ImageFragment> callback) {
        mDisplayCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Picks up the download request this page saved through onSaveInstanceState, so a
        // copy still in progress is reused after the activity is recreated instead of being
        // started again.
        String key = savedInstanceState == null ? null : savedInstanceState.getString("downloadRequestKey");
        if (key != null) {
            mDownloadRequest = (PendingRequest<SEFile>) ((BaseActivity) getActivity()).getState(key);
            if (mDownloadRequest != null) {
                // the restored request still reports to the previous page's receiver
                mDownloadRequest.setReceiver(mCachedFileReceiver);
            }
        }
        prepareImageToLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_viewer_page, container, false);

        mImageView = (ImageView) view.findViewById(R.id.image);
        mProgressButton = (CircularProgressButton) view.findViewById(R.id.progressCircle);
        mProgressButton.setVisibility(View.GONE);
        // Retry loading after an error
        mProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the error state has negative progress, so taps during a normal load do
                // nothing.
                if (mProgressButton.getProgress() < 0) {
                    mProgressButton.startIndeterminate();
                    prepareImageToLoad();
                }
            }
        });

        mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDownloadRequest != null) {
            // identityHashCode keeps the keys of several pages in the same activity apart, so each
            // restores its own request.
            String key = "downloadRequest" + System.identityHashCode(this);
            outState.putString("downloadRequestKey", key);
            ((BaseActivity) getActivity()).saveState(key, mDownloadRequest);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPhotoViewAttacher.setOnViewTapListener(null);
        mPhotoViewAttacher = null;

        mDisplayCallback = null;

        // A configuration change satisfies neither condition, so the request stays alive for the
        // recreated fragment to pick up.
        if (isRemoving() || getActivity().isFinishing()) {
            if (mDownloadRequest != null) {
                mDownloadRequest.cancel();
            }

            if (mFuture != null && !mFuture.isDone()) {
                mFuture.cancel(true);
            }

            if (mLocalCopy != null) {
                // Drops the thumbnail cached for the local copy, because this page will not show
                // it again.
                ThumbnailManager.getInstance().clear(Arrays.asList(mLocalCopy));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A tap on the image toggles full-screen mode in the hosting viewer.
        mPhotoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ImageViewer activity = (ImageViewer) getActivity();
                if (activity != null) {
                    activity.toggleFullScreen();
                }
            }
        });
        // Fallback click listener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewer activity = (ImageViewer) getActivity();
                if (activity != null) {
                    activity.toggleFullScreen();
                }
            }
        });
    }

    //
    // Image Loading
    //

    protected final void prepareImageToLoad() {
        // Re-armed on each call, including a retry, so the spinner reappears if the new attempt is
        // slow.
        mShowSpin.runDelayedOnce();

        // Example: on the first call the request is null, so a new one is made. After a failure
        // isFailed is true, so a retry starts a fresh copy. A request still running or restored
        // from saved state is kept.
        if (mDownloadRequest == null || mDownloadRequest.isFailed()) {
            SEFile file = getFile();
            if (file != null) {
                // start loading the file to a local copy
                mDownloadRequest = TempManager.getInstance().getLocalOrCopy(file, getFileSystem());
                mDownloadRequest.setReceiver(mCachedFileReceiver);
            }
        }

        // A request that already succeeded may not call the receiver again after setReceiver, so
        // its result is sent here explicitly.
        if (mDownloadRequest != null && mDownloadRequest.isSuccessful()) {
            // Local copy is already available, deliver it right away
            mCachedFileReceiver.send(mDownloadRequest);
        }
    }

    /**
     * The image failed to load, process error
     * @param exception exception optional
     */
    protected void onError(Exception exception) {
        // Interruptions come from cancelling the load and are not logged as warnings; a null
        // exception comes from the thumbnail onFail path.
        if (exception != null
                && !(exception instanceof InterruptedException)
                && !(exception instanceof SEInterruptedException)) {
            SELog.w(exception);
        }
        if (getView() != null) {
            // Posting to the view puts setProgress on the UI thread, whichever thread reported the
            // failure.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // -1 is the value the click listener tests for to allow a retry.
                    mProgressButton.setProgress(-1);
                }
            });
        }
    }

    /**
     * Local copy of the file is ready to be displayed
     * @param entry local copy of the file
     */
    protected void onImageReadyToLoad(SEFile entry) {
        // Stored so onDestroy can clear this copy's cached thumbnail.
        mLocalCopy = entry;
        // assign tag so we know what image to show when finished
        mImageView.setTag(entry.getIdentity());

        // load the image as a screen-sized thumbnail
        mFuture = ThumbnailManager.getInstance().getThumbnail(entry,
                getLocalFileSystem(), new ThumbnailCallback() {
            @Override
            public void onThumbnailCreated(Thumbnail thumbnail) {
                // Stops a spinner that has not appeared yet and fades out one that has.
                mShowSpin.cancel(false);
                ViewUtils.fadeOut(mProgressButton, 100L);

                // found thumbnail to display
                thumbnail.display(mImageView);

                if (thumbnail instanceof AnimatedThumbnail) {
                    // forces the animation to run
                    ((AnimatedThumbnail) thumbnail).forceRunning();
                }

                // Will make image able to scale
                if (mPhotoViewAttacher != null) {
                    mPhotoViewAttacher.update();
                    mImageView.setVisibility(View.VISIBLE);
                }

                // Inform waiters that this fragment is ready
                if (mDisplayCallback != null) {
                    mDisplayCallback.onReturn(ImageFragment.this);
                }
            }

            @Override
            public void onFail() {
                // show error state
                onError(null);
            }

            @Override
            public boolean putInCache() {
                // Caches the rendered image, so returning to this page can reuse it rather than
                // decode again.
                return true;
            }

            @Override
            public ThumbnailManager.Quality getQuality() {
                // Requests an image sized to the screen rather than a small thumbnail.
                return ThumbnailManager.Quality.SCREEN_SIZE;
            }
        });
    }
}
