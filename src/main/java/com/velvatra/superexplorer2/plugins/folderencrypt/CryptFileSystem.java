/*
 * Presents an encrypted folder on another file system (mContainer) as a file system of its own.
 * Each path segment is encrypted with the shared CipherProvider and Base64 URL-safe encoded to
 * form container names, and decoded back when listing. File contents pass through
 * CryptInputStream, mode 1 on write and mode 0 on read, each with its own copy of the cipher.
 * openFileSystemImpl must run first: it finds the container root and a key file, builds the
 * virtual root, and unlocks with the stored password. The other operations map virtual files to
 * container files, delegate to mContainer, then copy attributes back through applyIf.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileSystemWrapper;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.files.stream.Streamer;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CryptFileSystem extends FileSystemWrapper
{
	protected String mContainerPath;

	/**
	 * Null until unlock succeeds, and isLocked reports exactly that. Name encoding and decoding
	 * synchronize on this object.
	 */
	protected CipherProvider mCipherProvider;

	protected SEFile mRoot;

	/**
	 * The first regular file found in the container, used by unlock to recover the cipher; null
	 * means the container holds no file yet.
	 */
	protected SEFile mKeyFile;

	protected SEFile mContainerRoot;

	private long mDescriptorId;

	private SEFile transform(SEFile file) throws SEException
	{
		return transform(file, false);
	}

	/**
	 * With invert true a container file becomes a virtual CryptFile: its real path is kept in the
	 * "realPath" extra and its segments after mContainerPath are decoded. With invert false the
	 * real path is taken from that extra when present, otherwise it is built by encrypting the
	 * virtual path. For example, virtual /a/b becomes mContainerPath plus /E(a)/E(b).
	 */
	private SEFile transform(SEFile file, boolean invert) throws SEException
	{
		SEFile accessPoint = null;

		if (invert)
		{
			accessPoint = new CryptFile(file, mDescriptorId);
			String realpath = file.getPath();
			file.putExtra("realPath", realpath);
			realpath = realpath.substring(mContainerPath.length(),
					realpath.length());
			accessPoint.setPathAndName(transformPath(realpath, invert));
		}
		else
		{
			String realpath = file.getExtra("realPath", null);
			if (realpath == null)
			{
				realpath = getRealPath(file.getPath());
			}
			// Local containers build a proper instance through mContainer.getFileInstance; for
			// other locations the virtual SEFile is copied and only its path is redirected.
			if (mContainer.getLocationType() == LocationType.LOCAL)
			{
				SEFile parentAccessPoint = SEFile.fromPath(realpath,
						file.getType(), file.getLocationType());
				accessPoint = mContainer.getFileInstance(realpath,
						parentAccessPoint);
			}
			else
			{
				accessPoint = new SEFile(file);
				accessPoint.setPathAndName(realpath);
			}
		}

		return accessPoint;
	}

	private String getRealPath(final String path) throws SEException
	{
		final String realPath = transformPath(path, false);
		final String accessPoint = Utils.appendPathSegment(mContainerPath, realPath);
		return accessPoint;
	}

	/**
	 * Empty parts are skipped, so "/a//b/" gives two segments, each with a leading slash, and an
	 * empty path gives "". Each segment is a separate complete message starting from the initial
	 * counter, so a given name always encodes the same way, which lookups by path depend on.
	 */
	private String transformPath(String path, boolean decrypt)
			throws SEException
	{
		StringBuilder builder = new StringBuilder();
		for (String part : path.split("/"))
		{
			if (!part.isEmpty())
			{
				builder.append("/");
				try
				{
					byte[] partBytes = part.getBytes("UTF-8");
					// encrypt and decrypt change the shared ciphers' state, so concurrent callers
					// must not interleave on mCipherProvider.
					synchronized (mCipherProvider)
					{
						if (decrypt)
						{
							byte[] base64Decoded = Base64.decode(partBytes,
									Base64.URL_SAFE | Base64.NO_WRAP);
							byte[] decrypted = mCipherProvider.decrypt(base64Decoded);
							builder.append(new String(decrypted, "UTF-8"));
						}
						else
						{
							byte[] encrypted = mCipherProvider.encrypt(partBytes);
							byte[] base64Encoded = Base64.encode(encrypted,
									Base64.URL_SAFE | Base64.NO_WRAP);
							builder.append(new String(base64Encoded, "UTF-8"));
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					// A name that is not valid Base64 becomes a FilenameDecodingException, which
					// listImpl tolerates; every other failure is reported as a decryption error.
					if (e.getMessage() != null
							&& e.getMessage().contains("base-64"))
					{
						throw new FilenameDecodingException(e);
					}
					else
					{
						throw new SEException(R.string.container_decrypt_error, e);
					}
				}
				catch (Throwable e)
				{
					throw new SEException(R.string.container_decrypt_error, e);
				}
			}
		}
		return builder.toString();
	}

	public CryptFileSystem(FileSystem container, FileSystemDescriptor descriptor)
	{
		super(container, descriptor);
		// Set here from the descriptor and set again in openFileSystemImpl from the same
		// descriptor path.
		mContainerPath = getDescriptor().getPath();
		mDescriptorId = descriptor.getId();
	}

	@Override
	protected SEFile openFileSystemImpl(OpenCallback callback) throws SEException
	{
		String path = getDescriptor().getPath();
		mContainerRoot = mContainer.getFileInstance(
				path,
				SEFile.fromPath(path, Type.DIRECTORY,
						mContainer.getLocationType()));

		// Must happen before unlock, which creates a new key only when no file exists.
		mKeyFile = findFirstFile(mContainerRoot);
		mContainerPath = path;
		mRoot = SEFile.root(mContainer.getLocationType())
				.setDisplayName(Utils.cutExtension(mContainerRoot.getName()))
				.setTimestamp(mContainerRoot.getTimestamp())
				.setId(mContainerRoot.getIdentity());

		String accessLocked = ResUtils.getString(R.string.use_fingerprint_to_open_filesystem);
		// The stored password is looked up by the container file URI; the string passed along is a
		// message about unlocking by fingerprint.
		String password = callback.getStoredPassword(FileProvider.getUri(mContainer.getDescriptor().getId(), path).toString(), accessLocked);
		unlock(password);

		return mRoot;
	}

	/**
	 * Checks the files at one level before going into subdirectories, depth first, and returns
	 * null when there is no regular file anywhere below root.
	 */
	private SEFile findFirstFile(SEFile root) throws SEException
	{
		List<SEFile> children = mContainer.list(root);

		for (SEFile file : children)
		{
			if (file.isFile())
			{
				return file;
			}
		}

		for (SEFile file : children)
		{
			if (file.isDirectory())
			{
				SEFile inFoundFile = findFirstFile(file);
				if (inFoundFile != null)
				{
					return inFoundFile;
				}
			}
		}

		return null;
	}

	/**
	 * Returns a copy so the caller's counter position is independent of the shared name cipher.
	 */
	CipherProvider getCipher()
	{
		return mCipherProvider.copy();
	}

	@Override
	protected void closeImpl()
	{

	}

	@Override
	public List<SEFile> getRoots()
	{
		return Arrays.asList(mRoot);
	}

	@Override
	protected List<SEFile> listImpl(SEFile file, FileFilter filter)
			throws SEException
	{
		file = transform(file);

		List<SEFile> containerFiles = mContainer.list(file);
		List<SEFile> files = new ArrayList<>();

		for (SEFile dirFile : containerFiles)
		{
			try
			{
				dirFile = transform(dirFile, true);
			}
			catch (FilenameDecodingException e)
			{
				// A name that cannot be decoded is kept as the raw container file and still
				// listed.
				SELog.i(e);
			}
			if (dirFile.isFile())
			{
				// the key file is not listed
				if (dirFile.getPath().equals("/.key"))
				{
					continue;
				}
				// Listed file sizes are the container sizes minus 36 bytes; applyIf uses the same
				// adjustment.
				dirFile.setSize(dirFile.getSize() - 36);
			}

			if (filter == null || filter.accept(dirFile))
			{
				files.add(dirFile);
			}
		}

		return files;
	}

	@Override
	public InputStream readImpl(SEFile file, long seek) throws SEException
	{
		file = transform(file);

		return decrypt(file, null, seek);
	}

	/**
	 * A null password is passed only while locked, so that CryptInputStream builds the cipher from
	 * the password; once unlocked, every stream gets its own cipher copy.
	 */
	protected CryptInputStream decrypt(SEFile targetFile, String password, long seek)
			throws SEException
	{
		InputStream containerInputStream = mContainer.read(targetFile, seek);
		SEInputStream inputStream = null;
		// the container stream may already be an SEInputStream
		if(!(containerInputStream instanceof SEInputStream))
		{
			inputStream = SEInputStreamWrapper.create(targetFile, this, containerInputStream, null);
		} else {
			inputStream = (SEInputStream) containerInputStream;
		}

		// mode 0: decrypt
		if (mCipherProvider == null)
		{
			return new CryptInputStream(targetFile, inputStream, 0, password);
		}

		return new CryptInputStream(targetFile, inputStream, 0, mCipherProvider.copy());
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException
	{
		return readImpl(file, 0);
	}

	/**
	 * Only on success, copies the container file's attributes and identity back into the virtual
	 * file with the same 36-byte size adjustment; returns condition unchanged so callers can pass
	 * the result through.
	 */
	private boolean applyIf(boolean condition, SEFile to, SEFile from)
	{
		if (condition)
		{
			to.copyAttributesFrom(from).setId(from.getIdentity());

			to.setSize(from.getSize() - 36);
		}
		return condition;
	}

	@Override
	protected boolean writeImpl(SEInputStream data, SEFile file, boolean overwrite)
			throws SEException
	{
		SEFile accessPoint = transform(file);

		// mode 0: decrypt, mode 1: encrypt
		if (!(data instanceof CryptInputStream) || ((CryptInputStream) data).getMode() == 0)
		{
			data = new CryptInputStream(data.getFile(), data,
					1, mCipherProvider.copy());
		}

		return applyIf(mContainer.write(data, accessPoint, overwrite), file,
				accessPoint);
	}

	@Override
	protected boolean mkdirImpl(SEFile dir) throws SEException
	{
		SEFile accessPoint = transform(dir);
		return applyIf(mContainer.mkdir(accessPoint), dir, accessPoint);
	}

	@Override
	protected boolean mkfileImpl(SEFile file) throws SEException
	{
		SEFile accessPoint = transform(file);
		return applyIf(mContainer.mkfile(accessPoint), file, accessPoint);
	}

	@Override
	protected boolean copyImpl(SEFile src, SEFile dst, boolean destExists)
			throws SEException
	{

		SEFile srcAccessPoint = transform(src);
		SEFile dstAccessPoint = transform(dst);
		return applyIf(mContainer.copy(srcAccessPoint, dstAccessPoint, destExists), dst, dstAccessPoint);
	}

	@Override
	protected boolean renameImpl(SEFile src, SEFile dst) throws SEException
	{
		SEFile srcAccessPoint = transform(src);
		SEFile dstAccessPoint = transform(dst);
		return applyIf(mContainer.rename(srcAccessPoint, dstAccessPoint), dst, dstAccessPoint);
	}

	@Override
	protected boolean moveImpl(SEFile src, SEFile dst, boolean destExists)
			throws SEException
	{
		SEFile srcAccessPoint = transform(src);
		SEFile dstAccessPoint = transform(dst);
		return applyIf(mContainer.move(srcAccessPoint, dstAccessPoint, destExists), dst, dstAccessPoint);
	}

	@Override
	protected void deleteImpl(SEFile file) throws SEException
	{
		file = transform(file);
		mContainer.delete(file);
	}

	@Override
	protected SEFile getFileInstanceImpl(String path, SEFile parentAccessPoint)
			throws SEException
	{
		String realPath = transformPath(path, false);
		String accessPoint = Utils.appendPathSegment(mContainerPath, realPath);
		SEFile containerFile = mContainer.getFileInstance(accessPoint, parentAccessPoint);
		// A missing container file still yields a virtual file, but with its id cleared.
		SEFile file = transform(containerFile, true);
		// reset id if the file doesn't exist.
		if (!containerFile.exists())
		{
			file.setId(null);
		}
		return file;
	}

	@Override
	public void onIterrupt()
	{
		mContainer.onIterrupt();
	}

	@Override
	protected Quota getQuotaImpl(String dir) throws SEException
	{
		// Quota is asked for the encrypted real path of dir inside the container.
		return mContainer.getQuota(getRealPath(dir));
	}

	@Override
	public ResultsChunk search(Criteria criteria, ResultsChunk foundSoFar)
			throws SEException
	{
		return null;
	}

	@Override
	public boolean isStreamSkippingSupported()
	{
		return mContainer.isStreamSkippingSupported();
	}

	@Override
	public boolean owns(SEFile file)
	{
		return false;
	}

	@Override
	public LocationType getLocationType()
	{
		return LocationType.ARCHIVE;
	}

	@Override
	public boolean isLocked()
	{
		return mCipherProvider == null;
	}

	@Override
	public void unlock(String password) throws SEException
	{
		// An empty password is rejected before any key derivation.
		if (Utils.isStringEmpty(password))
		{
			throw new SEException(R.string.password_incorrect);
		}
		if (mKeyFile == null)
		{
			try
			{
				// No file exists in the container yet: a new key with fresh salt and IV is created
				// and saved through a key file.
				mCipherProvider = new CipherProvider(password);
				onNewKeyCreated(mCipherProvider);
			}
			catch (InvalidKeyException e)
			{
				throw new SEException(e.getMessage(), e);
			}
		}
		else
		{
			CryptInputStream input = null;
			try
			{
				// Opens the key file in decrypt mode with the password and takes its cipher; the
				// stream is closed in every case, even when decrypt or getCipher throws.
				input = decrypt(mKeyFile, password, 0);
				mCipherProvider = input.getCipher();
			}
			finally
			{
				Utils.closeStream(input);
			}

		}
	}

	protected void onNewKeyCreated(CipherProvider cipher) throws SEException
	{
		// Writes an empty stream to /.key through writeImpl, so the name is encrypted and the file
		// is written through an encrypting stream; a later open then finds it with findFirstFile.
		SEFile file = SEFile.fromPath("/.key", Type.FILE, getLocationType());
		SEFile keyFile = getFileInstance(file.getPath(), file);
		SEInputStream data = SEInputStream.emptyStream();
		writeImpl(data, keyFile, true);
	}

	@Override
	public boolean isSecure()
	{
		return true;
	}

	@Override
	public boolean isCacheEnabled()
	{
		return false;
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file)
	{
		return null;
	}

	@Override
	public boolean isFeatureSupported(int feature)
	{
		return mContainer.isFeatureSupported(feature);
	}

	@Override
	public boolean canCopy(FileSystem fileSystem, SEFile src, SEFile dest)
	{
		// Direct copy with another file system is allowed only when shouldPerformUnitTransferWith
		// accepts it and that file system supports feature 1.
		if (shouldPerformUnitTransferWith(fileSystem))
		{
			return fileSystem.isFeatureSupported(1);
		}
		return false;
	}

	@Override
	public Intent getOpenIntent(SEFile file)
	{
		return createOpenIntent(file, getDescriptor());
	}

	public static Intent createOpenIntent(SEFile file, FileSystemDescriptor descriptor)
	{
		// Video and music files get a streaming URI; other files get a FileProvider URI for this
		// descriptor. The "streaming" extra tells the receiver which kind it got.
		boolean isStreaming = FileTypeHelper.isVideo(file.getName())
				|| FileTypeHelper.isMusic(file.getName());
		Uri uri = isStreaming ? Streamer.buildStreamUri(file) : FileProvider.getUri(descriptor, file);
		String mimeType = MimeTypes.getInstance().getType(file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.putExtra("streaming", isStreaming);

		return intent;
	}

}
