package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.SevenZipException;

/**
 * Stream of one archive entry. The entry is extracted on a background thread into a pipe whose
 * other end this stream reads. Closing the stream stops the extraction.
 */
public class ArchiveEntryInputStream extends InputStream {

	private static final int PIPE_SIZE = 64 * 1024;

	private final ArchiveFileSystem.ArchivePipeOutStream mOut;
	private final PipedInputStream mIn;
	private final Thread mThread;
	private volatile boolean mClosed;

	public ArchiveEntryInputStream(SEFile entry, ArchiveFileSystem fs) throws IOException {
		// the identity of an entry is its item index in the archive
		final int index = Integer.parseInt(entry.getIdentity());
		final IInArchive archive = fs.mArchive;
		final ArchiveOpenCallback openCallback = fs.mOpenCallback;
		final boolean encrypted = fs.isSecure();

		mOut = fs.new ArchivePipeOutStream();
		mIn = new PipedInputStream(mOut, PIPE_SIZE);

		mThread = new Thread("ArchiveEntry " + index) {
			@Override
			public void run() {
				ISequentialOutStream out = new ISequentialOutStream() {
					@Override
					public int write(byte[] data) throws SevenZipException {
						try {
							mOut.write(data);
						} catch (IOException e) {
							// the reader closed its end
							throw new SevenZipException(e);
						}
						return data.length;
					}
				};
				try {
					ExtractOperationResult result;
					// synchronized on the archive: 7-Zip handles one extraction at a time
					synchronized (archive) {
						if (encrypted) {
							result = archive.extractSlow(index, out, openCallback.cryptoGetTextPassword());
						} else {
							result = archive.extractSlow(index, out);
						}
					}
					if (result != ExtractOperationResult.OK) {
						mOut.throwException(new IOException("Extraction failed: " + result));
					}
				} catch (SevenZipException e) {
					if (!mClosed) {
						SELog.w(e);
						mOut.throwException(e);
					}
				} finally {
					try {
						mOut.close();
					} catch (IOException e) {
						SELog.i(e);
					}
				}
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	@Override
	public int read() throws IOException {
		int b = mIn.read();
		if (b < 0) {
			checkFailure();
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int read = mIn.read(buffer, offset, count);
		if (read < 0) {
			checkFailure();
		}
		return read;
	}

	@Override
	public int available() throws IOException {
		return mIn.available();
	}

	/**
	 * At the end of the data, rethrows what stopped the extraction, if anything did.
	 */
	private void checkFailure() throws IOException {
		if (mOut.mIOException != null) {
			throw mOut.mIOException;
		}
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}
		mClosed = true;
		// closing the read end makes the next write of the extraction fail
		mIn.close();
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
