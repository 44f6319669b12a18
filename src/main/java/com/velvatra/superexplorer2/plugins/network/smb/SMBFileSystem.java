package com.velvatra.superexplorer2.plugins.network.smb;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.stream.MediaStreamingService;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SeekableInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.WifiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.UniAddress;
import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SMBFileSystem extends FileSystem {
	
	static {
		// Runs once when the class loads, before any instance is created.
		SubnetScanner.configure();
	}
	
	public static final int DEFAULT_PORT = 445;

	/**
	 * Set only by openFileSystemImpl; until then getRoots returns a list holding null.
	 */
	private SEFile mRoot;

	/**
	 * Host part of every URL built here; resolve falls back to the server name when no IP could be
	 * found.
	 */
	String mIp;
	String mServer;
	/**
	 * getServerUrl leaves the port out when it is 445 or not positive.
	 */
	int mPort = DEFAULT_PORT;
	NtlmPasswordAuthentication mAuth;
	private WifiHelper mWifiHelper;

	public SMBFileSystem(FileSystemDescriptor descriptor) {
		super(descriptor);
		
		SubnetScanner.class.getName();
		mWifiHelper = new WifiHelper();
	}

	@Override
	public SEFile openFileSystemImpl(OpenCallback initCallback)
			throws SEException {
		FileSystemDescriptor descriptor = getDescriptor();
		// The domain is passed as an empty string; username and password come from the descriptor.
		mAuth = new NtlmPasswordAuthentication("", descriptor.getUsername(),
				descriptor.getPassword());
		try {
			mServer = descriptor.getServer();
			try {
				// resolve overwrites mServer and sets mIp; whatever it throws, including the
				// UnknownHostException when neither name nor IP is known, is wrapped into an
				// SEException.
				resolve(descriptor);
			} catch (Exception e) {
				throw SEException.wrap(e);
			}
			if (mServer == null) {
				throw SEException.unknownError(null);
			}
			// Read after resolve but before any URL is built, since getServerUrl depends on it.
			mPort = descriptor.getPort();

			// Passing "/" adds nothing after the descriptor path, so this is the server URL plus
			// the descriptor path, ending in a slash.
			String parent = buildSMBUrl("/", true);
			SmbFile smbFile = new SmbFile(parent, mAuth);
			mRoot = SEFile.root(LocationType.NETWORK);
			fill(mRoot, smbFile);
			String rootDisplayName = getFileName(smbFile);
			// jcifs names a server URL after its host, which here is the IP, so the resolved host
			// name is shown instead.
			if (rootDisplayName.equals(mIp)) { // We don't know better, display
												// ip
				rootDisplayName = mServer;
			}
			mRoot.setDisplayName(rootDisplayName);

			return mRoot;
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	/**
	 * We need IP & server to cope with servers that are not resolvable by name
	 * 
	 * @param desciptor
	 * @throws UnknownHostException
	 */
	private void resolve(FileSystemDescriptor desciptor)
			throws UnknownHostException {
		String ip = null;

		String server = desciptor.getServer();
		SELog.d("Trying to resolve ", server);
		
		if (Utils.isStringEmpty(server)) {
			server = null;
		}

		if (Utils.isIP(server)) {
			ip = server;
			server = null;
		} else {
			int connectionMode = desciptor.getConnectionMode();
			// A non-zero connection mode is turned into a dotted IP by Utils.intToIp and used as a
			// cached address for the name.
			if (connectionMode != 0) {
				String ip2 = Utils.intToIp(connectionMode);
				String deviceIp = mWifiHelper.getIP();
				
				if(deviceIp != null && !isOnSameSubnet(ip2, deviceIp)){
					// Cached IP is on another subnet, ignore it
					SELog.w(String.format("IP invalid! Server: %s, device: %s", ip2, deviceIp));
				} 
				else{
					ip = ip2;
				}
			}
		}
		SELog.d("IP from descriptor: ", ip);

		// Each case fills in whichever half is missing. A failed reverse lookup uses the IP as the
		// name, and a failed forward lookup leaves ip null.
		if (ip != null && server == null) {
			try {
				server = resolveHostName(ip);
			} catch (UnknownHostException e) {
				server = ip;
			}
		} else if (ip == null && server != null) {
			try {
				ip = resolveIP(server);
			} catch (UnknownHostException e) {
			}
		} else if (ip != null && server != null) {
			try {
				String resolveIP = resolveIP(server);
				SELog.d("Ip in descriptor: ", ip, "; ip resolved: ", resolveIP);
				if (ipChanged(ip, resolveIP)) {
					ip = resolveIP;
				}
			} catch (UnknownHostException e) {
			}
		} else { // Neither IP nor server is known, throw exception
			throw new UnknownHostException();
		}

		mServer = server;
		mIp = ip != null ? ip : server;
		
		SELog.d("Final resolve result: ", mServer, " ip: ", mIp);
	}
	
	private static boolean isOnSameSubnet(String ip1, String ip2) {
		int lastDotIndex = ip1.lastIndexOf('.');
		int lastDotIndex2 = ip2.lastIndexOf('.');
		String subnetMask1 = ip1.substring(0, lastDotIndex);
		String subnetMask2 = ip2.substring(0, lastDotIndex2);
		
		return subnetMask1.equals(subnetMask2);
	}

	/**
	 * True only when the prefixes before the last dot are equal and the final parts differ.
	 */
	private static boolean ipChanged(String oldIp, String newIp) {
		int lastDotIndex1 = oldIp.lastIndexOf('.');
		int lastDotIndex2 = newIp.lastIndexOf('.');

		String ipEnd1 = oldIp.substring(lastDotIndex1 + 1);
		String ipEnd2 = newIp.substring(lastDotIndex2 + 1);

		String subnet1 = oldIp.substring(0, lastDotIndex1);
		String subnet2 = newIp.substring(0, lastDotIndex2);

		boolean changed = (!ipEnd1.equals(ipEnd2)) && subnet1.equals(subnet2);
		return changed;
	}

	/**
	 * NetBIOS reverse lookup that takes the first name returned. The UnknownHostException thrown
	 * here is caught by resolve, which then uses the IP as the name.
	 */
	private static String resolveHostName(String ip)
			throws UnknownHostException {
		NbtAddress[] allByAddress = NbtAddress.getAllByAddress(ip);
		if (allByAddress != null && allByAddress.length > 0) {
			String hostName = allByAddress[0].getHostName();
			if (hostName != null) {
				return hostName;
			}
		}
		throw new UnknownHostException(ip);
	}

	private static String resolveIP(String server) throws UnknownHostException {
		UniAddress uniAddress = UniAddress.getByName(server);
		String hostAddress = uniAddress.getHostAddress();
		if (hostAddress != null) {
			return hostAddress;
		} else {
			throw new UnknownHostException(hostAddress);
		}
	}

	private StringBuilder getServerUrl() {
		String address = mIp;
		StringBuilder result = new StringBuilder("smb://");
		if (address.startsWith("/")) {
			address = address.substring(1);
		}
		result.append(address);
		if (mPort != DEFAULT_PORT && mPort > 0) {
			result.append(":").append(mPort);
		}
		if (!address.endsWith("/")) {
			result.append("/");
		}
		return result;
	}

	public String buildSMBUrl(String path, boolean isDirectory) {
		StringBuilder url = getServerUrl();
		appendPath(url, getDescriptor().getPath(), true);
		appendPath(url, path, isDirectory);
		return url.toString();
	}

	private String buildShareUrl(String path) {
		StringBuilder url = getServerUrl();
		String descriptorPath = getDescriptor().getPath();
		// A descriptor path longer than "/" overrides the given path, because the share is fixed
		// by the descriptor.
		if (!Utils.isStringEmpty(descriptorPath) && descriptorPath.length() > 1) {
			path = descriptorPath;
		}
		int idx = 0;
		if (path.startsWith("/")) {
			idx = 1;
		}
		int idx2 = path.indexOf("/", idx);
		int end = idx2 == -1 ? path.length() : idx2;
		String share = path.substring(idx, end);
		appendPath(url, share, true);
		return url.toString();
	}

	/**
	 * An empty path adds nothing. A leading slash is dropped because the builder already ends with
	 * one.
	 */
	private void appendPath(StringBuilder builder, String path, boolean slash) {
		if (!Utils.isStringEmpty(path)) {
			if (path.startsWith("/")) {
				builder.append(path.substring(1));
			} else {
				builder.append(path);
			}
			if (slash && !path.endsWith("/")) {
				builder.append("/");
			}
		}
	}

	@Override
	public void closeImpl() {

	}

	@Override
	public List<SEFile> getRoots() {
		return Arrays.asList(mRoot);
	}

	@Override
	public List<SEFile> listImpl(SEFile file, FileFilter filter)
			throws SEException {
		try {
			// The identity is the folder's full smb URL, and each child records it as its parent
			// id.
			String id = file.getIdentity();
			SmbFile folder = new SmbFile(id, mAuth);
			SmbFile[] subFiles = folder.listFiles();
			List<SEFile> children = new ArrayList<SEFile>(subFiles.length);
			for (SmbFile subFile : subFiles) {
				String name = getFileName(subFile);
				SEFile child = new SEFile().setParentId(id).setParentAndName(
						file.getPath(), name);
				fill(child, subFile);
				// The filter runs after fill, so it can test the type, size and hidden flag.
				if (filter == null || filter.accept(child)) {
					children.add(child);
				}
			}
			return children;
		} catch (Exception e) {
			throw handleException(e, file.getPath());
		}
	}

	private static String getFileName(SmbFile file) {
		String name = file.getName();
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	private static void fill(SEFile result, SmbFile smbFile) throws SmbException {
		if (result.getPath() == null) {
			String path = smbFile.getPath();
			// smb paths look like this: smb://192.168.3.118/path/to/file
			int idx = path.indexOf('/', 6);
			String insertPath;
			if (idx > 0) {
				insertPath = path.substring(idx);
				if (insertPath.endsWith("/")) {
					insertPath = insertPath.substring(0,
							insertPath.length() - 1);
				}
			} else {
				SELog.w("Unexpected path: ", path);
				insertPath = "/";
			}
			result.setPath(insertPath);
		}
		result.setSize(smbFile.length()).setTimestamp(smbFile.lastModified())
				.setLocationType(LocationType.NETWORK)
				.setId(smbFile.getPath())
				.setType(smbFile.isDirectory() ? Type.DIRECTORY : Type.FILE)
				.setIsHidden(smbFile.isHidden());
	}

	@Override
	public InputStream readImpl(SEFile file, long off) throws SEException {
		try {
			SmbFile smbFile = new SmbFile(file.getIdentity(), mAuth);
			SeekableInputStream wrapper = new SeekableInputStream.Wrapper(file,
					null, new SmbFileInputStream(smbFile)) {

				@Override
				protected void seekFile(long offset) throws IOException {
					// jcifs streams only skip forward, so a backward seek reopens the file
					if (offset < mStreamPosition) {
						mInputStream.close();
						mInputStream = new SmbFileInputStream(new SmbFile(file.getIdentity(), mAuth));
						mInputStream.skip(offset);
					} else {
						mInputStream.skip(offset - mStreamPosition);
					}
				}
				
				// Only errors whose message starts with "The handle" are retried. The stream is
				// reopened, skipped to mStreamPosition and read once more; a second failure
				// propagates.
				@Override
				protected int readImpl(byte[] buffer, int byteOffset,
						int byteCount) throws IOException {
					
					try {
						return super.readImpl(buffer, byteOffset, byteCount);
					} catch (IOException e) {
						String message = e.getMessage();
						
						if(message == null || !message.startsWith("The handle")){
							throw e;
						}
						// Sometimes the connection is dropped and
						// the fetch of a file gets broken; reopen and resume.
						
						SELog.w(e);
						
						mInputStream.close();
						
						mInputStream = new SmbFileInputStream(new SmbFile(file.getIdentity(), mAuth));
						mInputStream.skip(mStreamPosition);
						
						return super.readImpl(buffer, byteOffset, byteCount);						
					}
			
				}
			};
			// If the initial skip fails, the wrapper is closed so the open SMB stream is released
			// before the error is rethrown.
			if (off > 0) {
				try {
					wrapper.skip(off);
				} catch (IOException e) {
					wrapper.close();
					throw e;
				}
			}
			return wrapper;
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		// No separate thumbnail exists here, so the whole file stream is returned.
		return read(file);
	}

	@Override
	protected boolean writeImpl(SEInputStream input, SEFile result,
			boolean overwrite) throws SEException {
		try {
			SmbFile smbFile = new SmbFile(buildSMBUrl(result.getPath(), false),
					mAuth);
			SmbFileOutputStream output = new SmbFileOutputStream(smbFile);
			copyStreamAndClose(input, output);
			// Set after the data has been copied and the stream closed, so the file ends with the
			// source's modification date.
			smbFile.setLastModified(input.getModificationDate());
			fill(result, smbFile);
			return true;
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		} catch (UnknownHostException e) {
			throw handleException(e);
		}
	}

	@Override
	protected boolean mkdirImpl(SEFile result) throws SEException {
		try {
			SmbFile smbFile = new SmbFile(
					buildSMBUrl(result.getPath(), true), mAuth);
			smbFile.mkdir();
			fill(result, smbFile);
			return true;
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	@Override
	protected boolean mkfileImpl(SEFile result) throws SEException {
		try {
			SmbFile smbFile = new SmbFile(
					buildSMBUrl(result.getPath(), false), mAuth);
			smbFile.createNewFile();
			fill(result, smbFile);
			return true;
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	@Override
	protected boolean copyImpl(SEFile source, SEFile destination, boolean append)
			throws SEException {
		try {
			SmbFile from = new SmbFile(source.getIdentity(), mAuth);
			SmbFile to = new SmbFile(
					buildSMBUrl(destination.getPath(), destination.isDirectory()), mAuth);
			from.copyTo(to);
			fill(destination, to);
			return true;
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	@Override
	protected boolean moveImpl(SEFile original, SEFile working, boolean replace)
			throws SEException {
		try {
			// The streaming service is told before the rename, while the original still exists
			// under its identity.
			MediaStreamingService.onFileDeleted(original);
			SmbFile from = new SmbFile(original.getIdentity(), mAuth);
			SmbFile to = new SmbFile(buildSMBUrl(working.getPath(),
					working.isDirectory()), mAuth);
			from.renameTo(to);
			fill(working, to);
			return true;
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	@Override
	protected boolean renameImpl(SEFile file, SEFile result)
			throws SEException {
		try {
			SmbFile from = new SmbFile(file.getIdentity(), mAuth);
			// The trailing slash follows the source's type, because a rename does not change it.
			SmbFile to = new SmbFile(buildSMBUrl(result.getPath(),
					file.isDirectory()), mAuth);
			from.renameTo(to);
			fill(result, to);
			return true;
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	@Override
	protected void deleteImpl(SEFile file) throws SEException {
		try {
			MediaStreamingService.onFileDeleted(file);
			SmbFile smbFile = new SmbFile(file.getIdentity(), mAuth);
			smbFile.delete();
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	@Override
	public SEFile getFileInstanceImpl(String path, SEFile parent)
			throws SEException {
		// Whether the path URL gets a trailing slash follows the parent's directory flag. The
		// parent id is that URL's parent with any trailing slash removed first.
		String url = buildSMBUrl(path, parent.isDirectory());
		try {
			SmbFile smbFile = new SmbFile(url, mAuth);
			SEFile result = new SEFile().setPathAndName(path);
			if (!"/".equals(path)) {
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				String parentUrl = Utils.getParentPath(url);
				result.setParentId(parentUrl);
			}
			// A missing file, or an SmbException from the existence check, leaves the result with
			// a path and name but no id, size or type.
			try {
				if (smbFile.exists()) {
					fill(result, smbFile);
				}
			} catch (SmbException e) {
				SELog.v(e);
			}
			return result;
		} catch (Exception e) {
			throw handleException(e);
		}
	}

	@Override
	public void onIterrupt() {

	}

	@Override
	public Quota getQuotaImpl(String path) throws SEException {
		try {
			// The capacity query targets the share root, not the given subfolder. Used space is
			// total minus free; for example, total 1000 and free 400 give 600.
			String url = buildShareUrl(path);
			SmbFile share = new SmbFile(url, mAuth);
			long total = share.length();
			long free = share.getDiskFreeSpace();
			long used = total - free;
			return new Quota(total, used);
		} catch (MalformedURLException e) {
			throw handleException(e);
		} catch (SmbException e) {
			throw handleException(e);
		}
	}

	@Override
	public boolean isStreamSkippingSupported() {
		return true;
	}

	@Override
	public ResultsChunk search(Criteria criteria, ResultsChunk result)
			throws SEException {
		return null;
	}

	@Override
	public boolean owns(SEFile file) {
		return false;
	}

	@Override
	public LocationType getLocationType() {
		return LocationType.NETWORK;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public void unlock(String password) throws SEException {

	}

	@Override
	public boolean isCacheEnabled() {
		return false;
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file) {
		return null;
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		// Every feature code is reported as supported except 5 and 1.
		return feature != 5
				&& feature != 1;
	}

	static SEException handleException(Exception e) {
		return handleException(e, null);
	}

	/**
	 * The order of checks matters. SmbAuthException is tested before its parent SmbException, and
	 * SmbException before IOException. A root cause is mapped on its own through the one-argument
	 * overload, so path is not passed on. "cannot find" gives fileNotFound with path, which is
	 * null when the one-argument overload was called.
	 */
	static SEException handleException(Exception e, String path) {
		SEException result;
		if (e instanceof UnknownHostException) {
			result = SEException.unknownHostError(e);
		} else if (e instanceof SmbAuthException) {
			if (e.getMessage().contains("denied")) {
				result = SEException.accessDenied(e);
			} else {
				result = SEException.authError(e);
			}
		} else if (e instanceof SmbException) {
			Throwable rootCause = ((SmbException) e).getRootCause();
			if (rootCause != null) {
				result = handleException((Exception) rootCause);
			} else if (e.getMessage() != null && e.getMessage().contains("cannot find")) {
				result = SEException.fileNotFound(path);
			} else {
				result = new SEException(e.getMessage(), e);
			}
		} else if (e instanceof MalformedURLException) {
			result = SEException.invalidApplicationOperation(e);
		} else if (e instanceof IOException) {
			result = SEException.ioError(e, LocationType.NETWORK);
		} else {
			result = SEException.unknownError(e);
		}

		return result;
	}
}
