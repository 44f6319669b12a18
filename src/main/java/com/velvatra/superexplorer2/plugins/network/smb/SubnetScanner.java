package com.velvatra.superexplorer2.plugins.network.smb;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.WifiHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jcifs.Config;
import jcifs.UniAddress;
import jcifs.netbios.NbtAddress;

/**
 * Scans a range of IPv4 addresses for hosts that accept SMB connections (port 445 or 139) and
 * reports each with its NetBIOS name. The range is the setting {@link #RANGE_KEY}
 * ("first-last" or a single address) or else the /24 subnet of the device's Wi-Fi address.
 */
public class SubnetScanner extends Thread {

	/**
	 * Preference key of an address range to scan instead of the Wi-Fi subnet.
	 */
	public static final String RANGE_KEY = "smb_scan_range";

	private static final int[] PORTS = { SMBFileSystem.DEFAULT_PORT, 139 };
	private static final int CONNECT_TIMEOUT = 600;
	private static final int THREADS = 24;

	/**
	 * Receives scan events on the scanning threads.
	 */
	public interface ScanObserver {
		void computerFound(Computer computer);

		void searchFinished();
	}

	/**
	 * A host that answered on an SMB port; listed with its name and icon.
	 */
	public static class Computer implements IconicAdapter.IconicItem {
		public String name;
		public String addr;
		public Drawable mIcon;

		public Computer(String name, String addr) {
			this.name = name;
			this.addr = addr;
		}

		@Override
		public Drawable getIcon() {
			return mIcon;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Computer && addr.equals(((Computer) o).addr);
		}

		@Override
		public int hashCode() {
			return addr.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final List<Computer> mResults;
	private ScanObserver mObserver;
	private ExecutorService mPool;

	/**
	 * Sets up jcifs for the SMB file system and the scan: NetBIOS broadcast before DNS, short
	 * NetBIOS retries.
	 */
	public static void configure() {
		Config.setProperty("jcifs.resolveOrder", "LMHOSTS,BCAST,DNS");
		Config.setProperty("jcifs.netbios.retryTimeout", "1500");
		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
	}

	public SubnetScanner() {
		this(new ArrayList<Computer>());
	}

	private SubnetScanner(List<Computer> results) {
		super("SubnetScanner");
		mResults = results;
	}

	/**
	 * Set the observer; null detaches it, and hosts found meanwhile go straight into the results.
	 */
	public synchronized void setObserver(ScanObserver observer) {
		mObserver = observer;
	}

	/**
	 * The result list. While an observer is attached, the observer adds the hosts it is told of.
	 */
	public List<Computer> getResults() {
		return mResults;
	}

	/**
	 * Stops this scan and starts a new one with the same observer and result list.
	 */
	public SubnetScanner restart() {
		SubnetScanner scanner = new SubnetScanner(mResults);
		synchronized (this) {
			scanner.mObserver = mObserver;
			mObserver = null;
		}
		interrupt();
		scanner.start();
		return scanner;
	}

	@Override
	public void interrupt() {
		super.interrupt();
		synchronized (this) {
			if (mPool != null) {
				mPool.shutdownNow();
			}
		}
	}

	@Override
	public void run() {
		long[] range = getRange();
		if (range != null) {
			SELog.d("Scanning ", toAddress(range[0]), " - ", toAddress(range[1]));
			synchronized (this) {
				if (isInterrupted()) {
					return;
				}
				mPool = Executors.newFixedThreadPool(THREADS);
			}
			for (long ip = range[0]; ip <= range[1]; ip++) {
				final String address = toAddress(ip);
				try {
					mPool.execute(new Runnable() {
						@Override
						public void run() {
							probe(address);
						}
					});
				} catch (Exception e) {
					// Pool shut down by interrupt()
					break;
				}
			}
			mPool.shutdown();
			try {
				while (!mPool.awaitTermination(1, TimeUnit.SECONDS)) ;
			} catch (InterruptedException e) {
				mPool.shutdownNow();
				return;
			}
		}

		if (!isInterrupted()) {
			synchronized (this) {
				if (mObserver != null) {
					mObserver.searchFinished();
				}
			}
		}
	}

	/**
	 * Checks the SMB ports of one address and reports the host if one is open.
	 */
	void probe(String address) {
		for (int port : PORTS) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			if (isPortOpen(address, port)) {
				onFound(new Computer(resolveName(address), address));
				return;
			}
		}
	}

	private static boolean isPortOpen(String address, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The host's NetBIOS machine name from a node status query, else the address itself.
	 */
	private static String resolveName(String address) {
		try {
			NbtAddress[] names = NbtAddress.getAllByAddress(address);
			if (names != null) {
				for (NbtAddress name : names) {
					if (!name.isGroupAddress() && name.getNameType() == 0x20) {
						return name.getHostName();
					}
				}
				for (NbtAddress name : names) {
					if (!name.isGroupAddress()) {
						return name.getHostName();
					}
				}
			}
		} catch (Exception e) {
			SELog.d("No NetBIOS name for ", address);
		}
		try {
			String host = UniAddress.getByName(address).firstCalledName();
			if (!Utils.isStringEmpty(host) && !host.startsWith("*")) {
				return host;
			}
		} catch (Exception e) {
		}
		return address;
	}

	private void onFound(Computer computer) {
		synchronized (this) {
			if (mObserver != null) {
				mObserver.computerFound(computer);
				return;
			}
			synchronized (mResults) {
				if (!mResults.contains(computer)) {
					mResults.add(computer);
				}
			}
		}
	}

	/**
	 * First and last address to scan as numbers, or null if there is no network to scan.
	 */
	private static long[] getRange() {
		String setting = Preferences.get(RANGE_KEY, (String) null);
		if (!Utils.isStringEmpty(setting)) {
			String[] bounds = setting.split("-");
			long first = toNumber(bounds[0].trim());
			long last = bounds.length > 1 ? toNumber(bounds[1].trim()) : first;
			if (first >= 0 && last >= first) {
				return new long[] { first, last };
			}
			SELog.w("Invalid scan range: ", setting);
		}

		String ip = null;
		try {
			ip = new WifiHelper().getIP();
		} catch (Exception e) {
			SELog.w(e);
		}
		long own = ip != null ? toNumber(ip) : -1;
		if (own < 0) {
			return null;
		}
		long subnet = own & 0xFFFFFF00L;
		return new long[] { subnet + 1, subnet + 254 };
	}

	private static long toNumber(String address) {
		String[] parts = address.split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long result = 0;
		try {
			for (String part : parts) {
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255) {
					return -1;
				}
				result = (result << 8) | value;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return result;
	}

	private static String toAddress(long number) {
		return ((number >> 24) & 0xFF) + "." + ((number >> 16) & 0xFF) + "." + ((number >> 8) & 0xFF) + "." + (number & 0xFF);
	}
}
