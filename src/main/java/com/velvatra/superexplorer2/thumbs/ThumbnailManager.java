package com.velvatra.superexplorer2.thumbs;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.ThumbnailPlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.creators.ApkThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.creators.ImageThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.creators.MusicThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.creators.VideoThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.display.DefaultDisplayRule;
import com.velvatra.superexplorer2.thumbs.display.DisplayRule;
import com.velvatra.superexplorer2.thumbs.iconset.CircleIconSet;
import com.velvatra.superexplorer2.util.InitializationFlag;
import com.velvatra.superexplorer2.util.LifoBlockingQueue;
import com.velvatra.superexplorer2.util.PausableThreadPoolExecutor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thumbnails manager which runs as singleton and takes care of placing thumbnail to proper ImageView
 */
public class ThumbnailManager {

	/**
	 * Quality of the loaded thumbnail
	 * Scale is relative to the maximum thumbnail size of 180dp
	 */
	public enum Quality {
		/**
		 * Each quality needs a distinct suffix, because the suffix separates its cache file from
		 * the others for the same identity.
		 */
		LOW (0.5f, "l"),
		MEDIUM (0.75f, "m"),
		HIGH (1.f, "h"),
		BIG_PICTURE (1.f, "b"),
		SCREEN_SIZE (1.f, "s");

		float scale;
		String suffix;

		/**
		 * This is the 180dp limit in pixels for the current display. LOW gets half of it and
		 * MEDIUM three quarters.
		 */
		private static int sMaxThumbSize = ResUtils.convertDpToPx(180);


		Quality (float scale, String suffix) {
			this.scale = scale;
			this.suffix = suffix;
		}

		public String getSuffix () {
			return suffix;
		}

		public int getMaxThumbSize () {
			return (int) (scale * sMaxThumbSize);
		}

		/**
		 * Calculate inSampleSize to use for decoding bitmap
		 * @param w width of the image
		 * @param h height of the image
		 */
		public int calculateInSampleSize (int w, int h) {
			int inSampleSize = 1;
			int dim = Math.max (w, h);
			int maxDim;
			// BIG_PICTURE and SCREEN_SIZE ignore scale here and bound the image by the shorter or
			// the longer side of the real window. Their getMaxThumbSize still reports the full
			// 180dp.
			if (this == BIG_PICTURE) {
				Point realSize = ResUtils.getRealWindowSize();
				maxDim = Math.min(realSize.x, realSize.y);
			}
			else if (this == SCREEN_SIZE) {
				Point realSize = ResUtils.getRealWindowSize();
				maxDim = Math.max(realSize.x, realSize.y);
			} else {
				maxDim = (int) (sMaxThumbSize * scale);
			}
			if (dim > maxDim) {
				// dimension is halved while the sample size doubles on each step
				while (dim > maxDim) {
					// Dim is halved each pass as the sample size doubles.
					// With dim 4000 and maxDim 540, the passes give samples 2, 4 and 8 and dims
					// 2000, 1000 and 500, so 8 is returned.
					inSampleSize *= 2;
					dim /= 2;
				}
			}
			return inSampleSize;
		}
	}


	private static ThumbnailManager instance;


	/**
	 * Pass network preference change to thumbnail creators
	 */
	public static void onNetworkPreferenceChange(NetworkInfo info) {
		ThumbnailCreator.onNetworkPreferenceChange(info);
	}

	/**
	 * Each condition is checked in order, so a null file, name or identity returns false before
	 * any creator lookup.
	 */
	public static boolean canLoadThumbnail (SEFile file, FileSystem fileSystem) {
		return file != null
				&& file.getName() != null
				&& file.getIdentity() != null
				&& ThumbnailCreator.forFile(file, fileSystem) != null
				&& ThumbnailCreator.canLoad(file);
	}

	/**
	 * Delete all thumbnail copies from file cache
	 * @param file file to delete cache for
	 */
	public static void deleteThumbnails (SEFile file) {
		// getExternalCacheDir returns null when external storage is unavailable, and this line
		// then throws. A cache file is named by the MD5 of the identity plus the quality suffix,
		// and the file for each quality is deleted.
		String directory = SEApp.get().getExternalCacheDir().getAbsolutePath();
		for (Quality quality : Quality.values()) {
			String fileName = directory + "/" + Utils.md5String (file.getIdentity().getBytes()) + quality.getSuffix();
			new File(fileName).delete();
		}

	}

	private final DisplayRule defaultRule;

	/**
	 * Private constructor
	 */
	private ThumbnailManager () {
		// The executor starts paused and is resumed only after the plugin lookup in initCreators
		// returns. Tasks submitted before then wait in its queue.
		executor.pause ();
		PluginRegistry.getInstance().addListener (pluginListener);
		defaultRule = new DefaultDisplayRule();
	}

	/**
	 * Loads all creators including plugins thumbnail creators
	 */
	private void initCreators () {

		// Only a missing icon set preference loads the default set here. That makes iconSet
		// non-null, so the plugin loop skips the icon set check.
		initFlag.init();

		// load icon set
		final Identifier identifier = Preferences.getIconSet();
		if (identifier == null) {
			// load default icon set
			getIconSet();
		}

		// register existing creators
		ThumbnailCreator.registerCreatorForFileType (new ImageThumbnailCreator(), "jpg", "jpeg", "bmp", "png", "webp", "gif");
		ThumbnailCreator.registerCreatorForFileType (new ApkThumbnailCreator(), "apk");
		ThumbnailCreator.registerCreatorForFileType (new MusicThumbnailCreator(), "mp3", "m4a");
		ThumbnailCreator.registerCreatorForFileType (new VideoThumbnailCreator(), "mp4", "avi", "3gp", "webm", "mkv", "flv", "m4v", "mpg", "mpeg", "wmv", "mov");

		// get all plugins
		PluginRegistry.getInstance().getPlugins (288, new AsyncReturn <List<Plugin>>() {

			@Override
			public void onReturn (List<Plugin> result) {
				// Thumbnail plugins are registered after the built-in creators. If nothing matches
				// the preferred icon set, iconSet stays null until getIconSet creates the circle
				// set.
				for (final Plugin plugin : result) {
					// register plugins
					if (Plugin.hasType(plugin, 32)) {
						plugin.iterateInterfaces(32, new Plugin.InterfaceIterator<ThumbnailPlugin>() {
							@Override
							public void onIterate(ThumbnailPlugin plugin) {
								ThumbnailCreator.registerCreator(plugin.getThumbnailCreator(), plugin.getMatcher());
							}
						});
					}

					// check icon set and license for it
					if (iconSet == null && Plugin.hasType(plugin, 256)) {
						plugin.iterateInterfaces(256, new Plugin.InterfaceIterator<PluginInterface>() {
							@Override
							public void onIterate(PluginInterface pi) {
								checkIconSet(plugin, identifier, pi);
							}
						});
					}
				}

				// The flag is marked ready and the executor resumed only after all plugin creators
				// are registered. Queued tasks therefore match against the full creator list.
				initFlag.ready();
				executor.resume();
			}
		});
	}

	/**
	 * Check if the iconset plugin can be used as current IconSet
	 * @param plugin plugin providing the interface
	 * @param prefIdent identifier of the icon set chosen in preferences
	 * @param pi interface of the plugin to check
	 */
	void checkIconSet (final Plugin plugin, Identifier prefIdent, PluginInterface pi) {
		if (iconSet == null && pi.getIdentifier().equals (prefIdent)) {
			// The plugin icon set is used at once, before the asynchronous license result. On a
			// failed check it is replaced by the circle set and a toast is shown.
			iconSet = (IconSetPlugin) pi;
			if (plugin.needsLicenseCheck()) {
				plugin.checkLicenseAsync(new AsyncReturn<Boolean>() {
					@Override
					public void onReturn(Boolean result) {
						if (!result) {
							//license not ok, revert to default
							iconSet = CircleIconSet.create ();
							SEApp.toast(ResUtils.getString(R.string.plugin_is_missing_license, plugin.getName()));
						}
					}
				});
			}
		}
	}


	/**
	 * @return Currently loaded iconSet to use, taken either from IconSet Plugin or use internal one
	 * Default one is supposed to be circle icons
	 */
	public IconSetPlugin getIconSet () {
		if (iconSet == null) {
			iconSet = CircleIconSet.create ();
		}
		return iconSet;
	}

	/**
	 * Changes icon set for current thumbnails manager
	 * @param newIconSet new iconset to use
	 */
	public void changeIconSet (IconSetPlugin newIconSet) {
		iconSet = newIconSet;
	}

	/**
	 * Start getting thumbnail for provided file and place it asynchronously onto provided view
	 * Uses default display rule
	 * If ImageView's tag is already same as the file identity, nothing happens.
	 * If ImageView has other file's thumbnail, old thumbnail is put away
	 * If ImageView has no thumbnail for new file, new thumbnail is asynchronously loaded and placed when ready
	 * @param file file to get thumbnail for
	 * @param fileSystem file system to use for getting thumbnail
	 * @param ivThumb ImageView where thumbnail should be loaded
     * boolean true if cached thumbnail was loaded, false otherwise
     */
	public boolean displayThumbnail (SEFile file, FileSystem fileSystem, ImageView ivThumb) {
		return displayThumbnail (file, fileSystem, ivThumb, defaultRule);
	}

	public boolean displayThumbnail (SEFile file, FileSystem fileSystem, ImageView ivThumb, DisplayRule rule) {
		return displayThumbnail (file, fileSystem, ivThumb, rule, null);
	}

	/**
	 * Start getting thumbnail for provided file and place it asynchronously onto provided view
	 * If ImageView's tag is already same as the file identity, nothing happens.
	 * If ImageView has other file's thumbnail, old thumbnail is put away
	 * If ImageView has no thumbnail for new file, new thumbnail is asynchronously loaded and placed when ready
	 * @param file file to get thumbnail for
	 * @param fileSystem file system to use for getting thumbnail
	 * @param ivThumb ImageView where thumbnail should be loaded
	 * @param rule display rule defines what to do when
	 * @param creator optional creator to specify creator of thumbnail, if null standard matching is used
     *
     * boolean true if cached thumbnail was loaded, false otherwise
	 */
	public boolean displayThumbnail (final SEFile file, final FileSystem fileSystem, final ImageView ivThumb, final DisplayRule rule, final ThumbnailCreator creator) {

		// make sure we're initialized
		if (initFlag.needsInitialization()) {
			initCreators ();
		}

		String ident = file.getIdentity();

		if (ident == null || fileSystem == null) {
			return false;
		}

		// The view's tag marks which identity it shows, so it must be a String or null or this
		// cast throws. The file and the view must not be null.
		String currentTag = (String) ivThumb.getTag();
		if (ident.equals (currentTag)) {
			// already displaying thumbnail for same file so just return
			return false;
		}
		// The tag is set before the cache lookup, so a callback for the previous identity can be
		// told apart by the tag.
		ivThumb.setTag(ident);
		// Lock order is sCache first, then futuresByIdentity. Never take sCache while holding
		// futuresByIdentity, or this path can deadlock.
		synchronized (sCache) {
			if (currentTag != null && sCache.get(currentTag) != null) {
				// put away previous thumbnail
				sCache.get(currentTag).putAway();
			}
			if (sCache.get(ident) != null) {
				// thumbnail is already in cache, we can get it without creator in this time
				Thumbnail newThumbnail = sCache.get(ident);
				rule.displayThumbnail(newThumbnail, ivThumb);
				return true;
			}
			else {
				// otherwise peek the icon as default thumbnail
				synchronized (futuresByIdentity) {
					// The task for the identity the view showed before is cancelled, because its
					// result would land on a view that now shows another file.
					if (currentTag != null && futuresByIdentity.containsKey (currentTag)) {
						Future<?> future = futuresByIdentity.remove(currentTag);
						future.cancel(true);
					}

					// submit a proper callback
					ThumbnailCallback thumbnailCallback = new ThumbnailCallback() {

						@Override
						public void onThumbnailCreated(final Thumbnail thumbnail) {
							// called on main thread by the task
							rule.displayThumbnail(thumbnail, ivThumb);
						}

						@Override
						public void onFail() {}

						@Override
						public Quality getQuality() {
							return quality;
						}

						@Override
						public boolean putInCache() {
							return true;
						}
					};
					Future<?> futureTask = executor.submit (new FileThumbTask (file, fileSystem, thumbnailCallback, creator));
					futuresByIdentity.put(ident, futureTask);
				}
				// display icon until thumbnail is loaded
				rule.displayIcon(getIconSet().getIcon(file), ivThumb);
				return false;
			}
		}
	}

	/**
	 * Get thumbnail asynchronously and place it in provided callback.
	 * Automatically get the thumbnail from cache if it's available
	 * @param file file to get thumbnail for
	 * @param fileSystem filesystem to use fro reading file contents
	 * @param callback callback receiving thumbnail when it's ready
	 */
	public Future<?> getThumbnail (final SEFile file, final FileSystem fileSystem, final ThumbnailCallback callback) {

		// make sure we're initialized
		if (initFlag.needsInitialization()) {
			initCreators ();
		}

		String ident = file.getIdentity();

		// The cache is keyed by identity only, so a hit is used only when the callback asks for
		// this manager's quality. Any other quality always submits a new task.
		if (quality == callback.getQuality()) {
			synchronized (sCache) {

				if (ident == null || fileSystem == null) {
					// Null is returned both here and on a cache hit, where the callback has
					// already run synchronously. A Future is returned only when a task was
					// submitted.
					return null;
				}

				// check thumbnail in cache but only if quality is current one

				if (sCache.get(ident) != null) {
					Thumbnail thumbnail = sCache.get(ident);
					callback.onThumbnailCreated(thumbnail);
					return null;
				}
			}
		}

		Future<?> futureTask = executor.submit (new FileThumbTask (file, fileSystem, callback, null));
		synchronized (futuresByIdentity) {
			futuresByIdentity.put (ident, futureTask);
		}
		return futureTask;
	}

	/**
	 * Display thumbnail on defined ImageView
	 * @param identity identity for this object, to load the thumbnail
	 * @param creator creator to create correct thumbnail
	 * @param ivThumb ImageView to place the thumnail on
	 * @param defaultDrawable default drawable used in case thumbnail doesn't exist
	 *
     * boolean true if cached thumbnail was loaded, false otherwise
	 */
	public boolean displayThumbnail (final StringIdentity identity, final ThumbnailCreator creator, final ImageView ivThumb, Drawable defaultDrawable) {

		// make sure we're initialized
		if (initFlag.needsInitialization()) {
			initCreators();
		}

		String currentTag = (String) ivThumb.getTag();
		String ident = identity.getIdentity();
		if (ident.equals (currentTag)) {
			// already displaying thumbnail for same file so just return
			return false;
		}
		ivThumb.setTag(ident);
		synchronized (sCache) {
			if (currentTag != null && sCache.get(currentTag) != null) {
				// put away previous thumbnail
				sCache.get(currentTag).putAway();
			}
			if (sCache.get(ident) != null) {
				// thumbnail is already in cache, we can get it without creator in this time
				Thumbnail newThumbnail = sCache.get(ident);
				newThumbnail.display(ivThumb);
				return true;
			}
			else {
				// submit task to load thumbnail
				final ThumbnailCallback thumbnailCallback = new ThumbnailCallback() {

					@Override
					public void onThumbnailCreated(Thumbnail thumbnail) {
						// perform on UI thread
						thumbnail.display(ivThumb);
					}

					@Override
					public void onFail() {}

					@Override
					public Quality getQuality() {
						return quality;
					}

					@Override
					public boolean putInCache() {
						return true;
					}
				};
				// Generic tasks run on the cached pool, which pause() does not stop. They are not
				// stored in futuresByIdentity, so the cancel methods cannot reach them.
				cachedExecutor.submit(new GenericThumbTask (identity, creator, thumbnailCallback));
				ivThumb.setImageDrawable(defaultDrawable);
				ivThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
				return false;
			}
		}
	}

	/**
	 * Pause thumbnail executor
	 */
	public void pause () {
		executor.pause ();
	}

	/**
	 * Start executor again from paused state and post deferred runnables
	 */
	public void resume () {
		executor.resume();
		synchronized (deferredRunnables) {
			for (Runnable runnable : deferredRunnables) {
				mainHandler.post(runnable);
			}
			deferredRunnables.clear();
		}
	}

	/**
	 * Cancels ongoing tasks for given files and posts their thumbnails to be removed
	 * from cache unless they are placed on ImageView
	 * @param files objects whose thumbnails should be released
	 */
	public <T extends StringIdentity> void clear (final List<T> files) {
		new Thread () {
			@Override
			public void run () {
				// Cancelling runs on a low-priority background thread. The executor is paused
				// meanwhile, so no queued task starts for a file being cleared.
				setPriority(Thread.MIN_PRIORITY);

				// pause
				pause();

				// cancel ongoing tasks
				synchronized (futuresByIdentity) {
					for (StringIdentity identity : files) {
						String ident = identity.getIdentity();
						if (ident != null && futuresByIdentity.containsKey(ident)) {
							Future<?> future = futuresByIdentity.remove(ident);
							future.cancel(true);
						}
						// Once no futures remain, the rest of the list cannot match, so the loop
						// stops early.
						if (futuresByIdentity.size() == 0) {
							break;
						}
					}
				}
				// resume
				ThumbnailManager.this.resume();
				// post thumbnails to be removed
				synchronized (sCache) {
					for (StringIdentity identity : files) {
						String ident = identity.getIdentity();
						if (ident != null) {
							Thumbnail thumbnail = sCache.get(ident);
							if (thumbnail != null) {
								thumbnail.putAway();
								// Thumbnails still shown on a view stay in the cache. Only hidden
								// ones are queued for removal.
								if (!thumbnail.isVisible()) {
									sCache.postRemove(ident);
								}
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Cancel currently loading tasks
	 */
	public void cancelCurrentTasks() {
		synchronized (futuresByIdentity) {
			// Keys are copied first because removing from a HashMap while iterating its key set
			// throws ConcurrentModificationException.
			List<String> keyList = new ArrayList<String>(futuresByIdentity.keySet());
			for (String key : keyList) {
				Future<?> future = futuresByIdentity.remove(key);
				future.cancel(true);
			}
		}
	}

	/**
	 * Start or stop animation on all visible animated thumbnails
	 * @param isVisible When true starts all animations, otherwise stops them
     */
	public void setAnimatedThumbnailsRunning (boolean isVisible) {
		if (AnimatedThumbnail.ENABLED) {
			synchronized (sCache) {
				// The snapshot is iterated under the cache lock. Only thumbnails currently on a
				// view are started or stopped.
				for (Thumbnail thumb : sCache.snapshot().values()) {
					if (thumb.isVisible() && thumb instanceof AnimatedThumbnail) {
						((AnimatedThumbnail) thumb).setRunning(isVisible);
					}
				}
			}
		}
	}

	/**
	 * Get instance of ThumbnailManager
     */
	public static synchronized ThumbnailManager getInstance() {
		if (instance == null) {
			instance = new ThumbnailManager();
		}
		return instance;
	}


	/**
	 * Cache used for thumbnails
	 */
	static final ThumbnailCache sCache;
	static {
		// an eighth of the maximum heap is used for thumbnails
		long maxHeap = Runtime.getRuntime().maxMemory();
		SELog.i("Total heap memory: " + Utils.formatSize(maxHeap));
		SELog.i("Free memory: " + Utils.formatSize(Runtime.getRuntime().totalMemory()));
		// The cache gets an eighth of the maximum heap. For example, a 256 MB heap gives a 32 MB
		// cache.
		sCache = new ThumbnailCache((int) (maxHeap / 8));
	}

	/**
	 * Hashmap of futures identified by file identity
	 */
	final HashMap<String, Future> futuresByIdentity = new HashMap<String, Future>();

	/**
	 * Quality of thumbnails loaded by this instance
	 */
	Quality quality = Quality.HIGH;

	/** Plugin registry listener */
	private PluginRegistry.RegistryListener pluginListener = new PluginRegistry.RegistryListener() {
		@Override
		public void onPluginAdded(final Plugin plugin) {
			plugin.iterateInterfaces(32, new Plugin.InterfaceIterator<PluginInterface>() {

				@Override
				public void onIterate(PluginInterface pi) {
					ThumbnailCreator.registerCreator(((ThumbnailPlugin) pi).getThumbnailCreator(), ((ThumbnailPlugin) pi).getMatcher());
				}
			});
		}

		@Override
		public void onPluginUpdated(final Plugin plugin) {
			plugin.iterateInterfaces(32, new Plugin.InterfaceIterator<PluginInterface>() {

				@Override
				public void onIterate(PluginInterface pi) {
					// unregister old creator
					ThumbnailCreator.unregisterCreator(((ThumbnailPlugin) pi).getMatcher());
					// register new creator
					ThumbnailCreator.registerCreator(((ThumbnailPlugin) pi).getThumbnailCreator(), ((ThumbnailPlugin) pi).getMatcher());
				}
			});
		}

		@Override
		public void onPluginRemoved(final Plugin plugin) {
			plugin.iterateInterfaces(32, new Plugin.InterfaceIterator<PluginInterface>() {

				@Override
				public void onIterate(PluginInterface pi) {
					ThumbnailCreator.unregisterCreator(((ThumbnailPlugin) pi).getMatcher());
				}
			});
		}

		@Override
		public int getDesiredTypes() {
			return 32;
		}
	};

	/** Runnables which came from background but were received when executor
	 * was paused  */
	List<Runnable> deferredRunnables = new ArrayList<Runnable>();

	/**
	 * Icon set plugin used by all thumbnails. Notice there can be only one but it can be changed
	 *
	 * By default, use CircleIconSet
	 */
	IconSetPlugin iconSet;

	/**
	 * Executor capable of performing image operations in background
	 */
	PausableThreadPoolExecutor executor = new PausableThreadPoolExecutor(
			0, 3, 60L, TimeUnit.SECONDS, new LifoBlockingQueue<Runnable>());

	/** cached thread pool executor for generic thumbnail tasks */
	private ThreadPoolExecutor cachedExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool ();

	/**
	 * Handler for posting operations on main thread
	 */
	Handler mainHandler = new Handler (Looper.getMainLooper());

	/**
	 * Initialization flag for the thumbnail creators
	 */
	InitializationFlag initFlag = new InitializationFlag ();

	/**
	 * Base class for loading tasks
	 */
	abstract class Task implements Runnable {

		/** Runnable notifying about failure on UI thread */
		private Runnable failNotifier = new Runnable() {
			@Override
			public void run() {
				callback.onFail();
			}
		};
		/** Notifies about thumbnail creation */
		ThumbnailCallback callback;
		/** Object we load thumbnail for */
		StringIdentity identity;
		/** Creator for thumbnail */
		ThumbnailCreator creator;

		/**
		 * Create new instance with desired callback
		 * @param callback ThumbnailCallback where to notify about thumbnail
		 * @param identity identity of object
		 * @param creator creator to create thumbnail
		 */
		protected Task (ThumbnailCallback callback, StringIdentity identity, ThumbnailCreator creator) {
			this.callback = callback;
			this.identity = identity;
			this.creator = creator;
		}

		/**
		 * Post failure to be called, part of common tasks
		 */
		protected void sendFail () {
			// The failure callback always runs on the main thread, through the same handler as
			// success notifications.
			mainHandler.post(failNotifier);
		}

		/**
		 * Posts the success notifier on the main thread. While paused, results are held until
		 * resume() posts them, so views are not updated while paused.
		 */
		protected void sendCreated (Runnable thumbnailNotifier) {
			synchronized (deferredRunnables) {
				if (executor.isPaused()) {
					// executor is paused, store in deferred list
					deferredRunnables.add(thumbnailNotifier);
				}
				else {
					mainHandler.post(thumbnailNotifier);
				}
			}
		}

		/**
		 * Remove file from list of futures
		 */
		protected void removeFromMap () {
			synchronized (futuresByIdentity) {
				futuresByIdentity.remove(identity.getIdentity());
			}
		}

	}

	/**
	 * Runnable for loading thumbnails in background
	 */
	class FileThumbTask extends Task {

		/** filesystem that can open the file */
		FileSystem fileSystem;

		public FileThumbTask (SEFile file, FileSystem fileSystem, ThumbnailCallback callback, ThumbnailCreator creator) {
			super (callback, file, creator);
			this.fileSystem = fileSystem;
		}

		@Override
		public void run () {
			SELog.d("Loading thumbnail for " + identity);
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

			final SEFile file = (SEFile)identity;

			// Blocked files return here without a success or fail callback. This path also skips
			// removeFromMap.
			if (file.areThumbnailsBlocked()) {
				SELog.v();
				return;
			}

			// An explicit creator takes precedence over matching by file type. If neither exists,
			// the callback gets onFail.
			ThumbnailCreator thumbnailCreator = creator == null ? ThumbnailCreator.forFile(file, fileSystem) : creator;
			if (thumbnailCreator != null) {
				final Thumbnail thumbnail = thumbnailCreator.getThumbnail(file, fileSystem, callback.getQuality(), callback.putInCache());
				if (thumbnail != null) {
					// putInCache is queried twice, for the creator and for the cache. A callback
					// should return the same value both times.
					if (callback.putInCache()) {
						synchronized (sCache) {
							sCache.put(file.getIdentity(), thumbnail);
							SELog.i("Cache size: ", Utils.formatSize(sCache.size()));
						}
					}
					// NOTE this operation must happen on Main Thread so use Handler to run it there
					Runnable thumbnailNotifier = new Runnable() {

						@Override
						public void run() {
							callback.onThumbnailCreated(thumbnail);
						}
					};
					sendCreated(thumbnailNotifier);
				}
				else {
					sendFail ();
				}
			}
			else {
				sendFail ();
			}
			// remove from map
			removeFromMap();
		}
	};

	/**
	 * Runnable for loading thumbnails of generic objects in background
	 */
	class GenericThumbTask extends Task {

		GenericThumbTask (StringIdentity identity, ThumbnailCreator creator, ThumbnailCallback callback) {
			super(callback, identity, creator);
		}

		@Override
		public void run () {
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			// Generic objects have no file system, so the creator gets null for it.
			final Thumbnail thumbnail = creator.getThumbnail(identity, null, callback.getQuality(), callback.putInCache());
			if (thumbnail != null) {
				if (callback.putInCache()) {
					synchronized (sCache) {
						sCache.put(identity.getIdentity(), thumbnail);
						SELog.i("Cache size: ", Utils.formatSize(sCache.size()));
					}
				}
				// NOTE this operation must happen on Main Thread so use Handler to run it there
				Runnable thumbnailNotifier = new Runnable() {
					@Override
					public void run() {
						callback.onThumbnailCreated(thumbnail);
					}
				};
				sendCreated(thumbnailNotifier);
			}
			else {
				sendFail();
			}
			removeFromMap();
		}
	}


	/**
	 * This empties the whole shared cache. It does not cancel tasks, so running ones can still add
	 * entries afterwards.
	 */
	public void clear() {
		synchronized (sCache) {
			sCache.evictAll();
		}
	}
}
