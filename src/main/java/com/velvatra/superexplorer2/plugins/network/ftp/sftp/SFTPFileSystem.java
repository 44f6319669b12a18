/*
 * Presents the files of a remote SSH server as a FileSystem, using the trilead SSH library's
 * SFTPv3 client. Opening loads a known_hosts file from app storage, connects, checks the host key,
 * authenticates with credentials stored in the descriptor, and resolves the start directory. Each
 * file operation takes a ConnectionBundle from a pool through getClient, which marks it acquired,
 * and releases it when done; a release schedules a close ten seconds later unless the bundle is
 * acquired again. Streams returned for reading and writing keep their bundle until they are
 * closed. Failures become SEException through handleException.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.plugins.network.ftp.AbstractFTPFileSystem;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.google.gson.Gson;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.SFTPException;
import com.trilead.ssh2.SFTPInputStream;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3DirectoryEntry;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;
import com.trilead.ssh2.channel.ChannelClosedException;
import com.trilead.ssh2.crypto.PEMDecryptException;
import com.trilead.ssh2.transport.KexException;
import com.trilead.ssh2.transport.NegotiateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import com.trilead.ssh2.InteractiveCallback;
import com.velvatra.superexplorer2.filesystem.SeekableInputStream;
import com.trilead.ssh2.SFTPOutputStream;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.common.gui.dialogs.ConfirmDialog;
import com.trilead.ssh2.ServerHostKeyVerifier;
public class SFTPFileSystem extends FileSystem {

	/**
	 * Connection modes compared with descriptor.getConnectionMode(); authenticate depends on their
	 * order, since a mode of AUTH_KEY or higher permits public-key login.
	 */
	public static final int AUTH_PASSWORD = 0;
	public static final int AUTH_KEY = 1;
	public static final int AUTH_KEY_WITH_PASS = 2;

	/**
	 * Pool of bundles; getClient removes closed ones, hands out the first free one, and appends a
	 * new one when all are busy.
	 */
	private List<SFTPFileSystem.ConnectionBundle> mClients = new ArrayList<SFTPFileSystem.ConnectionBundle>();
	/**
	 * Set from the descriptor's password when that parses as a JSON AuthBundle; updatePassword
	 * writes through it so the stored password keeps its JSON form.
	 */
	AuthBundle mAuthBundle;

	/**
	 * Holds keys for hosts that user accepted.
	 */
	File mKnownHostsFile;
	/**
	 * Loaded from mKnownHostsFile at open; HostVerifier checks every server key against it and
	 * adds keys the user accepts.
	 */
	KnownHosts mKnownHosts;

	/**
	 * Weak, so this file system does not keep the callback alive; AuthCallback finds null once it
	 * has been cleared and then cannot answer prompts.
	 */
	WeakReference<OpenCallback> mOpenCallback;

	private Gson mGson = new Gson();
	
    private SEFile mRoot;

    public SFTPFileSystem(FileSystemDescriptor descriptor) {
		super(descriptor);
	}

	/**
	 * Builds the first bundle and returns the start directory as a DIRECTORY entry whose id is its
	 * path; an IOException from connecting or resolving the path is translated by handleException.
	 */
	@Override
	protected SEFile openFileSystemImpl(OpenCallback openCallback) throws SEException {

		try {
			// Stored before connecting because AuthCallback reads it during keyboard-interactive
			// login.
			mOpenCallback = new WeakReference<OpenCallback>(openCallback);

			// Must be loaded before the first connect, since HostVerifier reads mKnownHosts while
			// the connection is made.
			mKnownHostsFile = new File(SEApp.get().getFilesDir(), "known_hosts");
			mKnownHosts = new KnownHosts(mKnownHostsFile);

			// Save initial client here
			SFTPFileSystem.ConnectionBundle connectionBundle = createNewClient(openCallback);
			// Pooled without being acquired, so the next getClient can reuse this connection
			// instead of opening another.
			mClients.add(connectionBundle);
			mRoot = SEFile.root(SEFile.LocationType.NETWORK);
			String startPath = getStartPath(connectionBundle.mClient);
			// For a start path of /home/u, the id is /home/u and the parent id is whatever
			// Utils.getParentPath returns for it.
			return SEFile.fromPath(startPath, SEFile.Type.DIRECTORY, getLocationType())
					.setParentId(Utils.getParentPath(startPath)).setId(startPath);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	/**
	 * Returns only an authenticated connection; the finally block closes the socket when
	 * authentication returns false or throws, so a failed login leaves no open connection.
	 */
	private Connection createAndAuthenticate(OpenCallback openCallback) throws IOException, SEException {
		// A descriptor port of zero or below means the standard SSH port.
		int defaultPort = 22;
		int port = getDescriptor().getPort();
		if (port <= 0) {
			port = defaultPort;
		}
		Connection connection = new Connection(getDescriptor().getServer(), port);
		// The library's connect takes a 15000 ms connect timeout and a key-exchange timeout of 0,
		// which sets no limit.
		connection.connect(new SFTPFileSystem.HostVerifier(this), 15000, 0);
		boolean authenticated = false;
		try {
			if (!authenticate(connection, openCallback)) {
				// Clears the cached key passphrase so the next attempt asks for it again instead
				// of reusing a wrong one.
				getDescriptor().setExtra(null);
				throw SEException.invalidUserOrPassword(null);
			}
			authenticated = true;
		} finally {
			if (!authenticated) {
				connection.close();
			}
		}
		return connection;
	}

	private SFTPFileSystem.ConnectionBundle createNewClient(OpenCallback openCallback) throws SEException {
		return createNewClient(openCallback, 5);
	}

	/**
	 * Retries by recursion only when the cause is a KexException; starting at 5, attempts run with
	 * triesLeft 5, 4, 3, 2, 1 and 0, six in all, before the error is translated.
	 */
	private SFTPFileSystem.ConnectionBundle createNewClient(OpenCallback openCallback, int triesLeft) throws SEException {
		try {
			Connection connection = createAndAuthenticate(openCallback);
			SFTPv3Client client = new SFTPv3Client(connection);
			// one request per read: the streams read at offsets of their own (seek, shared client)
			client.setRequestParallelism(1);
			// The descriptor's charset is used for the names the SFTP client exchanges with the
			// server.
			client.setCharset(getDescriptor().getCharset());
			return new SFTPFileSystem.ConnectionBundle(connection, client);
		} catch (IOException e) {
			if (e.getCause() instanceof KexException && triesLeft > 0) {
				SELog.w("Key exchange failed, attempts left: ", triesLeft);
				return createNewClient(openCallback, triesLeft - 1);
			}
			throw handleException(e);
		} catch (SEException e) {
			throw e; // a refused login keeps its own error
		} catch (Exception e) {
			throw SEException.unknownError(e);
		}
	}

	/**
	 * The stored password is either a JSON AuthBundle or a raw string; when parsing fails, the raw
	 * string is taken as the password in password mode and as the private key otherwise.
	 * Server-offered methods are tried in the order the server lists them until one succeeds.
	 */
	private boolean authenticate(Connection connection, OpenCallback openCallback) throws SEInterruptedException, IOException {
		FileSystemDescriptor descriptor = getDescriptor();

        String user = descriptor.getUsername();
		String passBundleString = descriptor.getPassword();
		String pass = null;
		String keyString = null;

		try {
			mAuthBundle = mGson.fromJson(passBundleString, AuthBundle.class);
			pass = mAuthBundle.getPassword();
			keyString = mAuthBundle.getPrivateKey();
		} catch (Exception e) {
			if (descriptor.getConnectionMode() == AUTH_PASSWORD) {
				pass = passBundleString;
			} else {
				keyString = passBundleString;
			}
		}


		boolean success = false;
		// In password mode with an empty password, only the "none" method is attempted; every
		// other case walks the method list.
		if (descriptor.getConnectionMode() != AUTH_PASSWORD || !Utils.isStringEmpty(pass)) {
			String[] methods = connection.getRemainingAuthMethods(user);
			for (String method : methods) {
				if (success) {
					break;
				}
				// A null password here can arise in the key modes; the user is then asked through
				// the open callback, and the answer is saved with updatePassword.
				if ("password".equals(method) && (pass != null || openCallback != null)) {
					if (pass == null) {
						pass = openCallback.getPassword();
						updatePassword(pass);
					}
					success = connection.authenticateWithPassword(user, pass);
				} else if ("keyboard-interactive".equals(method)) {
					// Prompts are answered by AuthCallback from the stored password or the open
					// callback.
					success = connection.authenticateWithKeyboardInteractive(user, new SFTPFileSystem.AuthCallback(this));
				} else if ("publickey".equals(method) && descriptor.getConnectionMode() >= AUTH_KEY && keyString != null) {
					String passPhrase = null;
					if (descriptor.getConnectionMode() == AUTH_KEY_WITH_PASS) {
						// The passphrase is cached in the descriptor's extra field and is cleared
						// again after a failed login or a PEMDecryptException.
						passPhrase = descriptor.getExtra();
						if (Utils.isStringEmpty(passPhrase)) {
							passPhrase = openCallback.getPassword(ResUtils.getString(R.string.enter_the_passphrase));
							descriptor.setExtra(passPhrase);
						}
					}
					success = connection.authenticateWithPublicKey(user, keyString.toCharArray(), passPhrase);
				}
			}
		} else {
			// Try no auth
			success = connection.authenticateWithNone(user);
		}
		return success;
	}

	/**
	 * Persists a password typed by the user back into the descriptor.
	 */
	void updatePassword(String pass) {
		if (mAuthBundle != null) {
			mAuthBundle.setPassword(pass);
			getDescriptor().setPassword(mGson.toJson(mAuthBundle));
		} else {
			getDescriptor().setPassword(pass);
		}
	}

	/**
	 * Uses the descriptor's path when set; otherwise asks the server for the canonical form of the
	 * empty path, and uses "/" if that also comes back empty.
	 */
	private String getStartPath(SFTPv3Client client) throws IOException {
		String startDir = getDescriptor().getPath();
		if (Utils.isStringEmpty(startDir)) {
			startDir = client.canonicalPath("");
			if (Utils.isStringEmpty(startDir)) {
				startDir = "/";
			}
		}
		return startDir;
	}

	/**
	 * The returned stream owns the bundle and releases it on close; the bundle is closed here only
	 * if opening or positioning fails.
	 */
	@Override
	public InputStream readImpl(SEFile file, long byteOffset) throws SEException {
		SFTPFileSystem.ConnectionBundle client = getClient();
		try {
			SFTPv3FileHandle rFileHandle = client.mClient.openFileRO(file.getPath());
			SFTPFileSystem.ChannelInputStream stream = new SFTPFileSystem.ChannelInputStream(file, new SFTPInputStream(rFileHandle), client);
			// Positions the remote read offset before any data is returned.
			if (byteOffset > 0) {
				stream.skip(byteOffset);
			}
			return stream;
		} catch (IOException e) {
			client.close();
			throw handleException(e);
		}
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		return readImpl(file, 0);
	}

	/**
	 * Truncates or creates the destination, copies the data, then copies the source's modification
	 * time onto the remote file and refreshes destFile from the server's attributes.
	 */
	@Override
	protected boolean writeImpl(SEInputStream iStream, SEFile destFile, boolean overwrite) throws SEException {
		SFTPFileSystem.ConnectionBundle client = getClient();
		try {
			// Created if missing and truncated (ganymed's openFileRW only opens existing files)
			SFTPv3FileHandle handle = client.mClient.createFileTruncate(destFile.getPath());
			// copyStreamAndClose closes this stream, and closing it releases the bundle.
			SFTPFileSystem.ChannelOutputStream sftpStream = new SFTPFileSystem.ChannelOutputStream(handle, client);
			copyStreamAndClose(iStream, sftpStream);
			// Closing the stream returned the bundle to the pool, so the attribute calls take one
			// of their own.
			client = getClient();
			SFTPv3FileAttributes fileAttributes = null;
			try {
				fileAttributes = client.mClient.lstat(destFile.getPath());
				// Milliseconds become whole seconds for SFTP; for example, 90500 ms is stored as
				// 90.
				fileAttributes.mtime = (int) (iStream.getModificationDate() / 1000);
				client.mClient.setstat(destFile.getPath(), fileAttributes);
			} catch (IOException e) {
				// A failed lstat or setstat only logs: the data is already written, and destFile
				// is left unfilled.
				SELog.w(e);
			}

			if (fileAttributes != null) {
				fill(client.mClient, destFile, fileAttributes);
			}
			client.release();
		} catch (IOException e) {
			client.close();
			throw handleException(e);
		}

		return true;
	}

    @Override
    protected boolean mkdirImpl(SEFile folder) throws SEException {
		SFTPFileSystem.ConnectionBundle client = getClient();
		try {
			// 0755 is octal: read, write and execute for the owner, read and execute for group and
			// others.
			client.mClient.mkdir(folder.getPath(), 0755);
			SFTPv3FileAttributes attributes = client.mClient.lstat(folder.getPath());
			fill(client.mClient, folder, attributes);
			return true;
		} catch (IOException e) {
			// Closes the bundle only for transport failures; an SFTPException is a status reply
			// from a connection that still works.
			client.onException(e);
			throw handleException(e);
		} finally {
			client.release();
		}
    }

    @Override
    protected boolean mkfileImpl(SEFile file) throws SEException {
        // Creates an empty file by writing an empty stream through the same truncate-and-copy
        // path.
        return writeImpl(SEInputStream.emptyStream(), file, false);
    }

    @Override
	protected boolean copyImpl(SEFile source, SEFile destination, boolean needVerification) throws SEException {
		throw SEException.notSupported();
    }

    @Override
	protected boolean moveImpl(SEFile source, SEFile destination, boolean withReplace) throws SEException {
		SFTPFileSystem.ConnectionBundle client = getClient();
		try {
			// Uses the SFTP rename request, then refreshes the destination's attributes through
			// lstat.
			client.mClient.mv(source.getPath(), destination.getPath());
			SFTPv3FileAttributes attributes = client.mClient.lstat(destination.getPath());
			fill(client.mClient, destination, attributes);
			return true;
		} catch (IOException e) {
			client.onException(e);
			throw handleException(e);
		} finally {
			client.release();
		}
    }

    @Override
	protected boolean renameImpl(SEFile source, SEFile destination) throws SEException {
		return moveImpl(source, destination, false);
    }

    @Override
	protected void deleteImpl(SEFile target) throws SEException {
		SFTPFileSystem.ConnectionBundle client = getClient();
		try {
			// Directories need rmdir and files need rm; the choice follows the type already stored
			// in target.
			if (target.isDirectory()) {
				client.mClient.rmdir(target.getPath());
			} else {
				client.mClient.rm(target.getPath());
			}
		} catch (IOException e) {
			client.onException(e);
			throw handleException(e);
		} finally {
			client.release();
		}
    }

    /**
     * Builds an entry from the path with the caller's type, then fills it from stat, which follows
     * links. If the server reports no such file, the unfilled entry is returned so callers can
     * create it.
     */
    @Override
	protected SEFile getFileInstanceImpl(String path, SEFile file) throws SEException {
		SEFile newFile = SEFile.fromPath(path, file.getType(), getLocationType()).
				setParentId(file.getParentPath());

		SFTPFileSystem.ConnectionBundle client = getClient();
		try {
			SFTPv3FileAttributes attributes = client.mClient.stat(path);
			fill(client.mClient, newFile, attributes);
		} catch (SFTPException e) {
			// 2 = SSH_FX_NO_SUCH_FILE: the file doesn't exist yet
			if (e.getServerErrorCode() != 2) {
				// Other status errors are translated while the connection stays open.
				throw handleException(e);
			}
		} catch (IOException e) {
			client.onException(e);
			throw handleException(e);
		} finally {
			client.release();
		}
		return newFile;
    }

    @Override
    public SEFile.LocationType getLocationType() {
        return SEFile.LocationType.NETWORK;
    }

    /**
     * Always reports a quota of zero for both values, since no space query is made over SFTP here.
     */
    @Override
    protected Quota getQuotaImpl(String path) throws SEException {
        return new Quota(0, 0);
    }

    /**
     * Closes every pooled bundle, acquired or not; each failure is logged so the rest still close.
     */
    @Override
    public void closeImpl() {
		for (SFTPFileSystem.ConnectionBundle bundle : mClients) {
			try {
				bundle.close();
			} catch (Exception e) {
				SELog.w(e);
			}
		}
    }

    @Override
    public List<SEFile> getRoots() {
        return Arrays.asList(mRoot);
    }

    /**
     * Lists one directory over a pooled bundle and skips the "." and ".." entries. Each entry is
     * filled before the filter runs, so the filter sees type, size and timestamp.
     */
    @Override
	protected List<SEFile> listImpl(SEFile directory, FileFilter filter) throws SEException {
		SFTPFileSystem.ConnectionBundle connectionBundle = getClient();
		try {
			String path = directory.getPath();

			List<SFTPv3DirectoryEntry> list = connectionBundle.mClient.ls(path);
			List<SEFile> fileList = new ArrayList<SEFile>();
			for (SFTPv3DirectoryEntry entry : list) {

				String name = entry.filename;
				if (name.equals(".") || name.equals("..")) {
					continue;
				}

				SEFile seFile = new SEFile().setParentAndName(path, name);
				fill(connectionBundle.mClient, seFile, entry.attributes);

				if (filter == null || filter.accept(seFile)) {
					fileList.add(seFile);
				}
			}
            return fileList;
		} catch (IOException e) {
			connectionBundle.onException(e);
			throw handleException(e);
		} finally {
			connectionBundle.release();
		}
    }

    /**
     * Sets type, timestamp, size and ids from SFTP attributes. A symlink is read, resolved against
     * its parent with Utils.buildPathFromLink, and stat'ed so its type is the target's; if any
     * step fails, the link's own attributes decide. Seconds become milliseconds, e.g. 90 becomes
     * 90000, and size is set only for files.
     */
    private void fill(SFTPv3Client client, SEFile target, SFTPv3FileAttributes fileAttributes) {

        if (fileAttributes.isSymlink()) {
			try {
				String linkedPath = client.readLink(target.getPath());
				String parentPath = target.getParentPath();
				linkedPath = Utils.buildPathFromLink(parentPath, linkedPath);
				SFTPv3FileAttributes linkedAttributes = client.stat(linkedPath);
				target.setType(linkedAttributes.isDirectory() ? SEFile.Type.DIRECTORY : SEFile.Type.FILE).
						setLinkedPath(linkedPath);
			} catch (Exception e) {
				SELog.w(e);
				target.setType(fileAttributes.isDirectory() ? SEFile.Type.DIRECTORY : SEFile.Type.FILE);
			}

		} else {
			target.setType(fileAttributes.isDirectory() ? SEFile.Type.DIRECTORY : SEFile.Type.FILE);
		}

		if (fileAttributes.mtime != null) {
			target.setTimestamp(fileAttributes.mtime * 1000L);
		}
		if (target.isFile() && fileAttributes.size != null) {
			target.setSize(fileAttributes.size);
		}
		target.setLocationType(SEFile.LocationType.NETWORK).
				setId(target.getPath()).
				setParentId(target.getParentPath());
    }
    
    @Override
    public boolean isCacheEnabled() {
    	return true;
    }

	/**
	 * Feature ids 1 and 5 are reported as unsupported; every other id is reported as supported.
	 */
	@Override
	public boolean isFeatureSupported(int feature) {
		switch (feature) {
			case 1:
			case 5:
				return false;
		}
		return true;
	}

	/**
	 * Maps SFTP status codes to SEException kinds; disk-full and quota replies produce an
	 * insufficient-space message with both figures shown as unknown. A PEMDecryptException also
	 * clears the cached passphrase, and a NegotiateException reuses the SSL error text with "SSL"
	 * replaced by "SSH". Anything else is cast to IOException and handed to the FTP handler.
	 */
	private SEException handleException(Exception e) {
		SEException exception = null;
		if (e instanceof SFTPException) {
			int errorCode = ((SFTPException) e).getServerErrorCode();
			switch (errorCode) {
				case 2: // SSH_FX_NO_SUCH_FILE
				case 10: // SSH_FX_NO_SUCH_PATH
					exception = SEException.notFound(null, false);
					break;
				case 3: // SSH_FX_PERMISSION_DENIED
				case 12: // SSH_FX_WRITE_PROTECT
					exception = SEException.accessDenied(e);
					break;
				case 6: // SSH_FX_NO_CONNECTION
				case 7: // SSH_FX_CONNECTION_LOST
				    exception = SEException.ioError(e, SEFile.LocationType.NETWORK);
				    break;
				case 8: // SSH_FX_OP_UNSUPPORTED
					exception = SEException.notSupported();
					break;
				case 14: // SSH_FX_NO_SPACE_ON_FILESYSTEM
				case 15: // SSH_FX_QUOTA_EXCEEDED
					String message = ResUtils.getString(R.string.insufficient_space,
							ResUtils.getString(R.string.unknown), ResUtils.getString(R.string.unknown));
					exception = new SEException(message);
					break;
				default:
					exception = SEException.serverError(e);
			}
		} else if (e instanceof PEMDecryptException) {
			getDescriptor().setExtra(null);
			exception = SEException.authError(e);
		} else if (e instanceof ChannelClosedException) {
			exception = SEException.ioError(e, SEFile.LocationType.NETWORK);
		} else if (e instanceof NegotiateException) {
			exception = new SEException(ResUtils.getString(R.string.ssl_error).replace("SSL", "SSH"), e);
		} else {
			exception = AbstractFTPFileSystem.handleException((IOException) e);
		}
		return exception;
	}

	@Override
	public void onIterrupt() {

	}

	@Override
	public boolean isStreamSkippingSupported() {
		return true;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public void unlock(String password) throws SEException {

	}

	/**
	 * Synchronized so that two threads cannot acquire the same bundle. The whole list is walked to
	 * drop closed bundles; for [closed, busy, free], the closed one is removed and the free one is
	 * acquired. A new bundle is opened with no callback, so it can log in only with stored
	 * credentials.
	 */
	private synchronized SFTPFileSystem.ConnectionBundle getClient() throws SEException {
		SFTPFileSystem.ConnectionBundle cb = null;
		ListIterator<SFTPFileSystem.ConnectionBundle> it = mClients.listIterator();
		while(it.hasNext()) {
			SFTPFileSystem.ConnectionBundle peek = it.next();
			if (peek.isClosed()) {
				it.remove();
			} else if (cb == null && !peek.isAcquired()) {
				peek.acquire();
				cb = peek;
			}
		}
		if (cb == null) {
			cb = createNewClient(null);
			cb.acquire();
			mClients.add(cb);
		}
		return cb;
	}

	@Override
	public ResultsChunk search(Criteria criteria, ResultsChunk chunk) throws SEException {
		return null;
	}

	@Override
	public boolean owns(SEFile file) {
		return false;
	}

	@Override
	public List<FileMetadata> extractMetadata(com.velvatra.superexplorer2.filesystem.SEFile file) {
		return null;
	}

	/**
	 * Answers keyboard-interactive prompts: a prompt that contains "password", in any case, gets
	 * the stored password or one asked through the open callback, and any other prompt is shown to
	 * the user as text.
	 */
	static class AuthCallback implements InteractiveCallback {

		final SFTPFileSystem fileSystem;

		AuthCallback(final SFTPFileSystem fileSystem)
		{
			this.fileSystem = fileSystem;
		}

		/**
		 * Throws an IOException for any prompt it cannot answer because the open callback is gone,
		 * which makes this login method fail.
		 */
		@Override
		public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompts, boolean[] echo)
				throws Exception {
			String[] result = new String[prompts.length];

			OpenCallback openCallback = fileSystem.mOpenCallback.get();

			for (int i = 0; i < prompts.length; i++) {
				if (prompts[i] != null && prompts[i].toLowerCase().contains("password")) {
					String pass = getPassword();
					if (Utils.isStringEmpty(pass)) {
						if (openCallback != null) {
							pass = openCallback.getPassword();
							fileSystem.updatePassword(pass);
						} else {
							throw new IOException(String.format("Unable to respond to keyboard interactive prompt! %s, %s, %s", name, instruction, prompts[i]));
						}
					}
					result[i] = pass;
				} else {
					if (openCallback != null) {
						result[i] = openCallback.getPassword(prompts[i]);
					} else {
						throw new IOException(String.format("Unable to respond to keyboard interactive prompt! %s, %s, %s", name, instruction, prompts[i]));
					}
				}
			}
			return result;
		}

		/**
		 * Prefers the AuthBundle password; without a bundle, the raw descriptor password counts
		 * only in password mode, and otherwise there is no stored password.
		 */
		private String getPassword() {
			if (fileSystem.mAuthBundle != null) {
				return fileSystem.mAuthBundle.getPassword();
			} else if (fileSystem.getDescriptor().getConnectionMode() == SFTPFileSystem.AUTH_PASSWORD) {
				return fileSystem.getDescriptor().getPassword();
			} else {
				return null;
			}
		}
	}

	/**
	 * Read stream over one SFTP file handle; it holds its bundle until close, and close releases
	 * the bundle even when closing the handle throws.
	 */
	public static class ChannelInputStream extends SeekableInputStream {

		private static final int MAX_BUFFER_SIZE = 32 * 1024;

		private SFTPFileSystem.ConnectionBundle mConnectionBundle;

		private SFTPInputStream mStream;

		public ChannelInputStream(SEFile seFile, SFTPInputStream stream, SFTPFileSystem.ConnectionBundle connectionBundle) {
			super(seFile, null);
			mStream = stream;
			mConnectionBundle = connectionBundle;
		}

		/**
		 * Splits requests larger than 32 KiB into chunks; for len 80000 that makes three reads of
		 * 32768, 32768 and 14464 bytes. The loop stops at a short read or EOF and returns -1 only
		 * if nothing was read.
		 */
		@Override
		protected int readImpl(byte[] b, int off, int len) throws IOException {
			// Check max read size that can be read at once from stream
			if (len > MAX_BUFFER_SIZE) {
				// Read buffer in chunks
				int count = 0;
				int cycles = (int) Math.ceil(len * 1.0 / MAX_BUFFER_SIZE);
				int bytesLeft = len;
				for (int i = 0; i < cycles; i++) {
					int size = Math.min(MAX_BUFFER_SIZE, bytesLeft);
					int cur = mStream.read(b, (i * MAX_BUFFER_SIZE) + off, size);
					if (cur < 0) { // EOF reached
						return count > 0 ? count : -1;
					}
					bytesLeft -= cur;
					count += cur;
					if (cur < size) { // Short read
						break;
					}
				}
				return count;
			} else {
				return mStream.read(b, off, len);
			}
		}

		@Override
		public void close() throws IOException {
			try {
				mStream.close();
			} finally {
				mConnectionBundle.release();
			}
		}

		@Override
		public SEInputStream reopen() throws IOException {
			return null;
		}

		@Override
		public int read() throws IOException {
			int result = mStream.read();
			// the end of the stream does not move the position
			if (result != -1)
				mStreamPosition++;
			return result;
		}

		/**
		 * Moves the SFTP read offset directly, without reading and discarding bytes.
		 */
		@Override
		protected void seekFile(long byteOffset) throws IOException {
			mStream.seek(byteOffset);
		}

	}

	/**
	 * Write stream that returns its bundle to the pool after the remote handle is closed.
	 */
	public static class ChannelOutputStream extends SFTPOutputStream {

		private SFTPFileSystem.ConnectionBundle mConnectionBundle;

		public ChannelOutputStream(SFTPv3FileHandle handle, SFTPFileSystem.ConnectionBundle connectionBundle) {
			super(handle);
			mConnectionBundle = connectionBundle;
		}

		@Override
		public void close() throws IOException {
			super.close();
			mConnectionBundle.release();
		}

	}

	/**
	 * One SSH connection with its SFTP client plus an acquired flag. acquire cancels any pending
	 * delayed close, and release schedules one, so an idle bundle closes ten seconds after its
	 * last release.
	 */
	static class ConnectionBundle {
		Connection mConnection;
		SFTPv3Client mClient;
		private boolean mIsAcquired;

		public ConnectionBundle(Connection connection, SFTPv3Client client) {
			mConnection = connection;
			mClient = client;
		}

		/**
		 * Also clears the acquired flag; isClosed then reports true, so getClient drops this
		 * bundle.
		 */
		public void close() {
			mClient.close();
			mConnection.close();
			mIsAcquired = false;
		}

		/**
		 * Closed means the SFTP client has lost its connection, whether by close or by a network
		 * failure.
		 */
		public boolean isClosed() {
			return !mClient.isConnected();
		}

		public void onException(Exception ex) {
			if (!(ex instanceof SFTPException)) {
				close();
			}
		}

		public void acquire() {
			BackgroundLooper.handler().removeCallbacks(mCloseRunnable);
			mIsAcquired = true;
		}

		public void release() {
			BackgroundLooper.handler().postDelayed(mCloseRunnable, 10 * 1000);
			mIsAcquired = false;
		}

		public boolean isAcquired() {
			return mIsAcquired;
		}

		/**
		 * Runs on the background looper; the acquired check keeps a bundle that was taken again in
		 * the meantime from being closed.
		 */
		private Runnable mCloseRunnable = new Runnable() {

			@Override
			public void run() {
				if (!isAcquired()) {
					close();
				}
			}
		};

	}

	/**
	 * Accepts a server key already in known_hosts; a new or changed key is shown to the user, and
	 * any other verify result throws IllegalStateException, which fails the connect.
	 */
	static class HostVerifier implements ServerHostKeyVerifier {

	    final SFTPFileSystem fileSystem;

	    HostVerifier(final SFTPFileSystem fileSystem)
	    {
	        this.fileSystem = fileSystem;
	    }

		@Override
		public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
			int result = fileSystem.mKnownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);

			boolean message = false;

			switch (result) {
			case KnownHosts.HOSTKEY_IS_OK:
				message = true;
				break;
			case KnownHosts.HOSTKEY_IS_NEW:
				message = promptUser(result, hostname, serverHostKeyAlgorithm, serverHostKey);
				break;
			case KnownHosts.HOSTKEY_HAS_CHANGED:
				message = promptUser(result, hostname, serverHostKeyAlgorithm, serverHostKey);
				break;
			default:
				throw new IllegalStateException();
			}

			return message;
		}

		/**
		 * Shows the key algorithm and an MD5 fingerprint of the key; an accepted key is added to
		 * the in-memory list and appended to the known_hosts file, so later connections pass
		 * without asking.
		 */
		private boolean promptUser(int hostKeyState, String hostname, String serverHostKeyAlgorithm, byte[] serverHostKey) throws IOException {
			int message = 0;

			if (hostKeyState == KnownHosts.HOSTKEY_IS_NEW) {
				message = R.string.ssh_new_host_key;
			}
			else if (hostKeyState == KnownHosts.HOSTKEY_HAS_CHANGED) {
				message = R.string.ssh_host_key_changed;
			}

			String fingerprint = Utils.md5String(serverHostKey);
			boolean result = ConfirmDialog.show(hashCode(),
					ResUtils.getString(message, serverHostKeyAlgorithm, fingerprint),
					ResUtils.getString(R.string.accept), null);

			if (result) {
				fileSystem.mKnownHosts.addHostkey(new String[] { hostname }, serverHostKeyAlgorithm, serverHostKey);
				KnownHosts.addHostkeyToFile(fileSystem.mKnownHostsFile, new String[] { hostname }, serverHostKeyAlgorithm, serverHostKey);
			}
			return result;
		}
	}
}
