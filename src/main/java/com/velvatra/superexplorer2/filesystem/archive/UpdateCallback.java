package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItemAllFormats;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.OutItemFactory;

/**
 * Callback that supplies files for archive updates.
 */
public abstract class UpdateCallback implements IOutCreateCallback<IOutItemAllFormats>, ICryptoGetTextPassword {

	/**
	 * An IInStream that can be closed.
	 */
	public interface CloseableIInStream extends IInStream {
		public void close();
	}

	List<SEFile> mFiles;
	String mBasePath;
	private List<CloseableIInStream> mStreamCache;

	/**
	 * UpdateCallback constructor.
	 *
	 * @param basePath relative path within the archive to add/update items
	 * @param files    the files to add/update
	 */
	public UpdateCallback(String basePath, List<SEFile> files) {
		// The list is kept as given and its indexes are used by getStream and getItemInformation,
		// so the item count passed to the archiver must not exceed mFiles.size().
		mFiles = files;
		// The trailing slash is added once here, so "music" becomes "music/" for every item.
		mBasePath = basePath + "/";
		mStreamCache = new ArrayList<>();
	}

	/**
	 * Alternate constructor to accept only one file.
	 *
	 * @param basePath relative path within the archive to add/update items
	 * @param file     the file to add/update
	 */
	public UpdateCallback(String basePath, SEFile file) {
		this(basePath, Arrays.asList(file));
	}

	@Override
	public IOutItemAllFormats getItemInformation(int index, OutItemFactory<IOutItemAllFormats> outItemFactory) throws SevenZipException {
		// The index is into mFiles, in the same order as getStream.
		return new ItemUpdateCallback(mFiles.get(index), mBasePath).fill(outItemFactory.createOutItem());
	}

	public boolean isNewData(int index) throws SevenZipException {
		// Every item is written as new data and new properties; no content is copied from an
		// existing archive item.
		return true;
	}

	public boolean isNewProperties(int index) throws SevenZipException {
		return true;
	}

	public int getOldArchiveItemIndex(int index) throws SevenZipException {
		// -1 means no item of the old archive is reused for this index.
		return -1;
	}

	@Override
	public void setTotal(long total) throws SevenZipException {
		SELog.d(Utils.formatSize(total));
	}

	@Override
	public IInStream getStream(final int index) {
		final SEFile file = mFiles.get(index);

		// Opening is lazy, so a stream is only opened once the archiver first reads or seeks.
		CloseableIInStream stream = new CloseableIInStream() {

			private SEInputStream mStream;

			private void ensureOpen() throws SevenZipException {
				// A stream closed at end of data is reopened here if the archiver reads or seeks
				// again.
				if (mStream == null || mStream.isClosed()) {
					mStream = getFileStream(file);
				}

				if (mStream == null) {
					throw new SevenZipException("Unable to open stream for file: " + file);
				}
			}

			@Override
			public int read(byte[] data) throws SevenZipException {
				ensureOpen();

				try {
					int numRead = mStream.read(data);
					// End of stream (-1) or an empty read is reported as 0, the end-of-data value
					// for IInStream, and the file is closed at that point.
					if (numRead <= 0) {
						close();
						numRead = 0;
					}

					return numRead;
				} catch (IOException e) {
					throw new SevenZipException(e);
				}
			}

			@Override
			public long seek(long offset, int seekOrigin) throws SevenZipException {
				ensureOpen();

				try {
					return mStream.seek(offset, seekOrigin);
				} catch (IOException e) {
					throw new SevenZipException(e);
				}
			}

			@Override
			public void close() {
				Utils.closeStream(mStream);
			}
		};

		// Every stream handed out is kept so close() can release any left open, and the list grows
		// with each getStream call.
		mStreamCache.add(stream);
		return stream;
	}

	@Override
	public void setOperationResult(boolean operationResultOk) throws SevenZipException {
	}

	/**
	 * Password to encrypt the items with; null (the default) writes them unencrypted.
	 */
	public String getPassword() {
		return null;
	}

	@Override
	public String cryptoGetTextPassword() throws SevenZipException {
		return getPassword();
	}

	/**
	 * Release resources.
	 */
	public void close() {
		for (CloseableIInStream stream : mStreamCache) {
			stream.close();
		}
	}

	/**
	 * Retrieve a file's underlying data stream.
	 *
	 * @param file the file to retrieve data from.
	 * @return the input stream.
	 */
	protected abstract SEInputStream getFileStream(SEFile file);
}
