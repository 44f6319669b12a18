package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SFTPException;
import com.trilead.ssh2.SFTPv3Client;

/**
 * One SSH connection and its SFTP client, lent to one operation at a time through acquire and
 * release.
 */
class SFTPFileSystem$ConnectionBundle {
	Connection mConnection;
	SFTPv3Client mClient;
	private boolean mIsAcquired;

	public SFTPFileSystem$ConnectionBundle(Connection connection, SFTPv3Client client) {
		mConnection = connection;
		mClient = client;
	}

	public void close() {
		mClient.close();
		mConnection.close();
		mIsAcquired = false;
	}

	public boolean isClosed() {
		return !mClient.isConnected();
	}

	public void onException(Exception ex) {
		// An SFTP status error leaves the channel usable. Other failures close it.
		if (!(ex instanceof SFTPException)) {
			close();
		}
	}

	public void acquire() {
		BackgroundLooper.handler().removeCallbacks(mCloseRunnable);
		mIsAcquired = true;
	}

	public void release() {
		// A released bundle closes after 10 s idle unless it is acquired first, which cancels the
		// pending close.
		BackgroundLooper.handler().postDelayed(mCloseRunnable, 10 * 1000);
		mIsAcquired = false;
	}

	public boolean isAcquired() {
		return mIsAcquired;
	}

	private Runnable mCloseRunnable = new Runnable() {

		@Override
		public void run() {
			if (!isAcquired()) {
				close();
			}
		}
	};

}
