/*
 * Presents an archive file as a read-only file system through 7-Zip-JBinding. openFileSystemImpl
 * first gets a readable copy of the archive: it opens the file in place for local or USB
 * containers and uses a temporary copy otherwise. It then builds an ArchiveOpenCallback that
 * supplies streams and the password, opens the archive and indexes its entries in an
 * ArchiveFileMap through ArchiveTreeBuilder. Listing, lookups and encryption checks read that map,
 * while readImpl and unlock use the open IInArchive. The write, mkdir, mkfile, copy, move, rename
 * and delete operations each throw notSupported.
 */
package com.velvatra.superexplorer2.filesystem.archive;

import android.net.Uri;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileSystemWrapper;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.StreamFile;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.VolumedArchiveInStream;

public class ArchiveFileSystem extends FileSystemWrapper {
	
	/**
	 * Entry index built at open time; it stays null until openFileSystemImpl succeeds, so listing
	 * and lookups need the file system opened first.
	 */
	private ArchiveFileMap mMap;
	
	private SEFile mArchiveFile;
	private ArchiveFormat mFormat;
	
	/**
	 * Open native archive handle; readImpl treats null as a closed file system, and closeArchive
	 * sets it back to null after a successful close.
	 */
	IInArchive mArchive;
	ArchiveOpenCallback mOpenCallback;
	private int mHighestId;
	
	/**
	 * Charset name used to decode entry paths; null lets ArchiveTreeBuilder detect one.
	 */
	private String mEncoding;
	
	public String getEncoding() {
		return mEncoding;
	}
	
	public void setEncoding(String encoding) {
		mEncoding = encoding;
		// The entry map was built with the old charset, so the archive is closed and a reopen is
		// requested to rebuild it.
		closeArchive();
		dispatchReopenEvent();
	}
	
	public SEFile getArchiveFile() {
		return mArchiveFile;
	}

	private SEFile mRoot;

	public ArchiveFileSystem(FileSystem container, FileSystemDescriptor descriptor) {
		super(container, descriptor);
		mFormat = ArchivePlugin.detectFormat(descriptor.getPath());
	}
	
	@Override
	public String getName() {
		String result = ResUtils.getString(R.string.archive_file);
		// mFormat may be null when detection fails, in which case only the generic label is shown.
		return mFormat != null ? mFormat.getMethodName() + " " + result : result;
	}

	@Override
	public SEFile openFileSystemImpl(final OpenCallback callback) throws SEException {
		try {
			final FileSystemDescriptor descriptor = getDescriptor();
			IInStream stream = null;
			if (canExtractDirectly(mContainer)) {
				String server = descriptor.getServer();
				if (!server.startsWith("file") && !FileProvider.isProviderUri(server)) {
					//e.g. when SEFile points to other application files:
					mArchiveFile = StreamFile.fromUri(Uri.parse(descriptor.getServer()), null);
				} else {
					//local or USB archive is opened in place
					mArchiveFile = mContainer.getFileInstance(descriptor.getPath(), SEFile.fromPath(descriptor.getPath(), SEFile.Type.FILE, mContainer.getLocationType()));
				}
			} else {
				//copy archive to temp
				SEFile file = SEFile.fromPath(descriptor.getPath()).setType(SEFile.Type.FILE);
				file = mContainer.getFileInstance(descriptor.getPath(), file);
				
				// The download runs synchronously; the read callback throws InterruptedIOException
				// once the file system is closed, so closing during the copy aborts it instead of
				// finishing it.
				mArchiveFile = TempManager.getInstance().downloadSync(file, mContainer, new SEInputStream.Callback() {
					@Override
					public void onRead(int read, long total) throws InterruptedIOException {
						super.onRead(read, total);
						if (isClosed()) {
							throw new InterruptedIOException();
						}
					}
				});
				// The temporary copy is on local storage, so the container is replaced with a
				// LocalFileSystem before the open callback is built with it, and the streams it
				// opens then read the copy.
				mContainer = new LocalFileSystem();
			}
			// The password provider uses the descriptor's password first and asks the user only
			// when none is stored, saving the answer on the descriptor so later requests from
			// 7-Zip reuse it.
			mOpenCallback = new ArchiveOpenCallback(mArchiveFile, mContainer, new ICryptoGetTextPassword() {
				@Override
				public String cryptoGetTextPassword() throws SevenZipException {
					String pass = descriptor.getPassword();
					if (pass == null) {
						try {
							pass = callback.getPassword();
						} catch (SEInterruptedException e) {
							SELog.i(e);
							// An interrupted prompt yields an empty password, which is saved like
							// any other answer, so the user is not asked again for this
							// descriptor.
							pass = "";
						}
						descriptor.setPassword(pass);
					}
					return pass;
				}
			});
			
			// An unreadable archive leaves stream null, which is reported as a read error below.
			if (mArchiveFile.canRead()) {
				// A name ending in .7z.001 is the first part of a split 7z archive;
				// VolumedArchiveInStream joins the parts and fetches the further volumes through
				// mOpenCallback.
				if (mArchiveFile.getName().endsWith(".7z.001")) {
					stream = new VolumedArchiveInStream(mArchiveFile.getPath(), mOpenCallback);
				} else {
					stream = mOpenCallback.getStream(mArchiveFile.getPath());
				}
			}
	
			if (stream != null) {
				mArchive = SevenZip.openInArchive(mFormat, stream, mOpenCallback);
				
				mMap = ArchiveTreeBuilder.build(mArchive, mArchiveFile.getName(), mEncoding);
			} else {
				throw SEException.fileReadError(mArchiveFile.getPath(), null);
			}
			
			mRoot = SEFile.root(LocationType.ARCHIVE).setLocationType(LocationType.ARCHIVE).setDisplayName(mArchiveFile.getDisplayName());
			
			return mRoot;
		} catch (SevenZipException e) {
			throw SEException.ioError(e, LocationType.ARCHIVE);
		} catch (SEException e) {
			throw e;
		} catch (Exception e) {
			SELog.e(e);
			throw SEException.invalidApplicationOperation(e);
		} catch (Throwable e) {
			throw SEException.deviceError(e);
		}
	}
	
	/**
	 * Only local and USB containers are read in place; every other location is first copied to a
	 * temporary file.
	 */
	public static boolean canExtractDirectly(FileSystem fs) {
		LocationType locationType = fs.getLocationType();
		return locationType == LocationType.LOCAL || locationType == LocationType.USB; 
	}

	@Override
	public void closeImpl() {
		closeArchive();

		if (mOpenCallback != null) {
			try {
				mOpenCallback.close();
				mOpenCallback = null;
			} catch (IOException e) {
				SELog.w(e);
			}
		}
		// Only a temporary copy made at open time is deleted; an archive opened in place is left
		// untouched.
		if (mArchiveFile != null && TempManager.getInstance().isTempFile(mArchiveFile)) {
			TempManager.getInstance().delete(mArchiveFile);
		}
	}

	private void closeArchive() {
		if (mArchive != null) {
			try {
				mArchive.close();
				mArchive = null;
			} catch (SevenZipException e) {
				SELog.w(e);
			}
		}
	}
	
	@Override
	public List<SEFile> getRoots() {
		return Arrays.asList(mRoot);
	}

	@Override
	public List<SEFile> listImpl(SEFile file, FileFilter filter) throws SEException {
		List<SEFile> result = new ArrayList<SEFile>();
		// Children are looked up in the map by the parent's path; a null filter keeps all of them.
		for (SEFile f : mMap.get(file.getPath())) {
			if (filter == null || filter.accept(f)) {
				result.add(f);
			}
		}
		return result;
	}

	@Override
	public InputStream readImpl(SEFile file, long offset) throws SEException {
		if (mArchive == null) {
			throw SEException.fileSystemClosed();
		}
		
		try {
			// The entry is extracted through this file system's archive handle; offset is not
			// passed on, and isStreamSkippingSupported reports false.
			return new ArchiveEntryInputStream(file, this);
		} catch (Exception e) {
			SELog.w(e);
			throw SEException.ioError(e, LocationType.ARCHIVE);
		}
	}
	
	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		return null;
	}

	@Override
	public boolean isCacheEnabled() {
		return false;
	}

	@Override
	protected boolean writeImpl(SEInputStream is, SEFile destination, boolean overwrite) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	protected boolean mkdirImpl(SEFile file) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	protected boolean mkfileImpl(SEFile file) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	protected boolean copyImpl(SEFile file, SEFile destination, boolean append) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	protected boolean moveImpl(SEFile file, SEFile destination, boolean overwrite) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	protected boolean renameImpl(SEFile file, SEFile newFile) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	protected void deleteImpl(SEFile file) throws SEException {
		throw SEException.notSupported();
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file) {
		return null;
	}

	@Override
	public SEFile getFileInstanceImpl(String path, SEFile template) throws SEException {
		SEFile file;
		String parent = Utils.getParentPath(path);
		// If the parent is an indexed directory, the path must exist in the map: "/docs/b.txt"
		// throws notSupported when "/docs" is indexed but has no b.txt. If the parent is unknown,
		// a new ARCHIVE entry is built that copies type, timestamp and size from template.
		if (mMap.has(parent)) {
			file = mMap.find(path);
			if (file == null) {
				throw SEException.notSupported();
			}
		} else {
			file = SEFile.fromPath(path).setLocationType(LocationType.ARCHIVE).setType(template.getType()).setTimestamp(template.getTimestamp()).setSize(template.getSize());
		}
		return file;
	}

	@Override
	public void onIterrupt() {
	}

	@Override
	public Quota getQuotaImpl(String path) throws SEException {
		return new Quota(0L, 0L);
	}

	@Override
	public boolean isStreamSkippingSupported() {
		return false;
	}

	@Override
	public boolean isReadOnly(SEFile file) {
		return true;
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		return false;
	}

	@Override
	public ResultsChunk search(Criteria pattern, ResultsChunk result) throws SEException {
		return null;
	}

	@Override
	public boolean owns(SEFile file) {
		return false;
	}
	
	@Override
	public LocationType getLocationType() {
		return LocationType.ARCHIVE;
	}
	
	@Override
	public boolean isLocked() {
		// Locked means some entry is encrypted and no password is stored yet; the stored password
		// may come from the open-time prompt or from unlock.
		return mMap.isEncrypted && getDescriptor().getPassword() == null;
	}
	
	@Override
	public boolean isSecure() {
		return mMap != null && mMap.isEncrypted;
	}

	@Override
	public void unlock(String password) throws SEException {
		// The password is stored before the test so that cryptoGetTextPassword returns it; on
		// failure it is reset to null so isLocked reports locked again.
		getDescriptor().setPassword(password);
		try {
			if (testPassword()) {
				return;
			}
		} catch (TestException e) {
			return; //password is ok
		} catch (Exception e) {
			// Any other failure falls through to the reset and the incorrect-password error.
			SELog.w(e);
		}
		getDescriptor().setPassword(null);
		throw new SEException(R.string.password_incorrect);
	}
	
	private boolean testPassword() throws SEException, IOException {
		// stops extraction as soon as the first decoded bytes arrive
		ISequentialOutStream out = new ISequentialOutStream() {
			@Override
			public int write(byte[] data) throws SevenZipException {
				throw new TestException();
			}
		};
		// One entry is extracted as a probe, with its identity parsed as the 7-Zip item index; a
		// DATAERROR result counts as a wrong password and any other result as a right one.
		SEFile testFile = mMap.getRandomFile();
		return mArchive.extractSlow(Integer.parseInt(testFile.getIdentity()), out, mOpenCallback.cryptoGetTextPassword()) != ExtractOperationResult.DATAERROR;
	}

	class ArchivePipeOutStream extends PipedOutputStream {
		IOException mIOException;

		void throwException(IOException e) {
			mIOException = e;
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			super.write(buffer);
		}
	}

	/**
	 * Thrown from the probe stream to stop extraction at the first decoded bytes and to tell
	 * unlock the password worked.
	 */
	class TestException extends SevenZipException {
	}
}
