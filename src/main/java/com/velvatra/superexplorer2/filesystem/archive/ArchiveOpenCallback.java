package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.RandomAccessFileStream;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * Hands seekable streams of an archive and of its further volumes to 7-Zip and answers its
 * password requests through the given callback. Every stream handed out stays open until
 * {@link #close()}.
 */
public class ArchiveOpenCallback implements IArchiveOpenVolumeCallback, IArchiveOpenCallback, ICryptoGetTextPassword {

	private final SEFile mArchiveFile;
	private final FileSystem mFileSystem;
	private final ICryptoGetTextPassword mPasswordCallback;
	private final List<Closeable> mStreams = new ArrayList<>();
	/**
	 * Name of the volume opened last; 7-Zip asks for it through getProperty(NAME).
	 */
	private String mCurrentName;

	public ArchiveOpenCallback(SEFile archiveFile, FileSystem fs, ICryptoGetTextPassword passwordCallback) {
		mArchiveFile = archiveFile;
		mFileSystem = fs;
		mPasswordCallback = passwordCallback;
		mCurrentName = archiveFile.getPath();
	}

	@Override
	public Object getProperty(PropID propID) throws SevenZipException {
		if (propID == PropID.NAME) {
			return mCurrentName;
		}
		return null;
	}

	/**
	 * Opens the volume with the given path: the archive file itself or a sibling volume.
	 * Returns null when that volume does not exist.
	 */
	@Override
	public IInStream getStream(String filename) throws SevenZipException {
		try {
			SEFile file = findFile(filename);
			if (file == null) {
				return null;
			}
			IInStream stream = openStream(file);
			mCurrentName = filename;
			return stream;
		} catch (IOException | SEException e) {
			throw new SevenZipException("Unable to open " + filename, e);
		}
	}

	private SEFile findFile(String filename) throws SEException {
		if (filename.equals(mArchiveFile.getPath())) {
			return mArchiveFile;
		}
		if (mArchiveFile instanceof LocalFile) {
			// volumes of a local (or downloaded) archive lie next to it on disk
			LocalFile file = new LocalFile(filename);
			return file.exists() ? file : null;
		}
		SEFile template = SEFile.fromPath(filename, SEFile.Type.FILE, mFileSystem.getLocationType());
		try {
			SEFile file = mFileSystem.getFileInstance(filename, template);
			return file != null && file.exists() ? file : null;
		} catch (SEException e) {
			SELog.i(e);
			return null;
		}
	}

	private IInStream openStream(SEFile file) throws IOException, SEException {
		IInStream result;
		if (file instanceof LocalFile && new File(file.getPath()).canRead()) {
			RandomAccessFile raf = new RandomAccessFile(file.getPath(), "r");
			mStreams.add(raf);
			result = new RandomAccessFileInStream(raf);
		} else {
			InputStream in = mFileSystem.read(file);
			mStreams.add(in);
			if (in instanceof FileInputStream) {
				RandomAccessFileStream raf = new RandomAccessFileStream((FileInputStream) in);
				mStreams.add(raf);
				result = new RandomAccessFileInStream(raf);
			} else if (in instanceof SEInputStream && ((SEInputStream) in).seekSupported()) {
				result = new SeekableInStream((SEInputStream) in);
			} else {
				throw new IOException("Stream of " + file.getPath() + " is not seekable");
			}
		}
		return result;
	}

	@Override
	public void setTotal(Long files, Long bytes) throws SevenZipException {
	}

	@Override
	public void setCompleted(Long files, Long bytes) throws SevenZipException {
	}

	@Override
	public String cryptoGetTextPassword() throws SevenZipException {
		return mPasswordCallback.cryptoGetTextPassword();
	}

	/**
	 * Closes every stream handed out so far.
	 */
	public void close() throws IOException {
		IOException failure = null;
		synchronized (mStreams) {
			for (Closeable c : mStreams) {
				try {
					c.close();
				} catch (IOException e) {
					failure = e;
				}
			}
			mStreams.clear();
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * {@link IInStream} over a seekable {@link SEInputStream}.
	 */
	private static class SeekableInStream implements IInStream {
		private final SEInputStream mStream;

		SeekableInStream(SEInputStream stream) {
			mStream = stream;
		}

		@Override
		public long seek(long offset, int seekOrigin) throws SevenZipException {
			try {
				// IInStream and SEInputStream use the same origin values (set, current, end)
				return mStream.seek(offset, seekOrigin);
			} catch (IOException e) {
				throw new SevenZipException(e);
			}
		}

		@Override
		public int read(byte[] data) throws SevenZipException {
			try {
				int read = mStream.read(data, 0, data.length);
				// 7-Zip takes 0 as the end of the data
				return read < 0 ? 0 : read;
			} catch (IOException e) {
				throw new SevenZipException(e);
			}
		}

		@Override
		public void close() throws IOException {
			Utils.closeStream(mStream);
		}
	}
}
