package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.trilead.ssh2.SFTPOutputStream;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.IOException;

/**
 * Output stream that returns its bundle to the pool once the SFTP handle is closed.
 */
public class SFTPFileSystem$ChannelOutputStream extends SFTPOutputStream {

	private SFTPFileSystem$ConnectionBundle mConnectionBundle;

	public SFTPFileSystem$ChannelOutputStream(SFTPv3FileHandle handle, SFTPFileSystem$ConnectionBundle connectionBundle) {
		super(handle);
		mConnectionBundle = connectionBundle;
	}

	@Override
	public void close() throws IOException {
		// The handle closes before release, so the bundle is not lent out mid-close.
		super.close();
		mConnectionBundle.release();
	}

}
