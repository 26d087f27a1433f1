/*
 * Bridges the app to plugin content providers found by an intent query, and keeps a static
 * registry of the accounts each plugin reports. discoverPlugins fills packages and entries once,
 * and refreshAccounts later queries those packages again and drops accounts no longer reported.
 * Each file operation acquires a client for the path's host and sends a Bundle with the account
 * and a URI built from the path to a named call method. It reads "_ret" as the result, where 0
 * means success, and releases the client in a finally block.
 */
package plugin.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.browse.ArchivePath;

import app.task.BitFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.dornezo.zarchiver.ZApp;

public final class PluginProvider {
	public static final String[] FILE_COLUMNS = new String[] { "_name", "_id", "_size", "_dir", "_last_mod" };
	public static final String[] FILE_COLUMNS_WITH_PATH = new String[] { "_name", "_id", "_size", "_dir", "_last_mod", "_path" };
	/**
	 * Set after the first discovery pass, so later discoverPlugins calls do nothing.
	 */
	public static Boolean initialized = false;
	/**
	 * Accounts from all plugins, matched by authority, account and name; queryAccounts updates or
	 * appends them, and refreshAccounts removes them.
	 */
	public static final ArrayList<AccountEntry> entries = new ArrayList<PluginProvider.AccountEntry>(0);
	/**
	 * Packages whose account query succeeded during discovery; each name is also used as the
	 * provider authority.
	 */
	public static final ArrayList<String> packages = new ArrayList<String>(0);

	public static final class FileInfo {
		public String name;
		public String path;
		public boolean isDirectory;
		public long lastModified;
		public long size;
	}

	public static final class AccountEntry {
		public final String name;
		public final String authority;
		public final String account;
		public int flags;

		public AccountEntry(String name, String authority, String account, int flags) {
			this.name = name;
			this.authority = authority;
			this.account = account;
			this.flags = flags;
		}
	}

	public static final class DiskUsage {
		public final long free;
		public final long used;
		public final String fsType;

		public DiskUsage(String fsType, long used, long free) {
			this.free = free;
			this.used = used;
			this.fsType = fsType;
		}
	}

	public static void releaseClient(ContentProviderClient client) {
		if (Build.VERSION.SDK_INT >= 24)
			client.close();
		else
			client.release();
	}

	/**
	 * Asks one provider for accounts with selection "get=accounts" and reads the columns by
	 * position. Returns false when there is no client or any exception occurs, and true otherwise,
	 * even for a null or empty cursor.
	 */
	public static boolean queryAccounts(ContentResolver pcr, String authority) {
		Cursor cursor = null;
		ContentProviderClient pcp;
		try {
			pcp = pcr.acquireContentProviderClient(authority);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (pcp == null)
			return false;
		try {
			Uri.Builder um = new Uri.Builder();
			cursor = pcp.query(um.authority(authority).build(), new String[] { "_name", "_id", "_flags" }, "get=accounts", null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String account = cursor.getString(1);
					int flags = cursor.getInt(2);

					// A row matching an existing entry only replaces its flags, which clears the
					// refresh mark; any other row is appended.
					boolean fNew = true;
					for (AccountEntry entry : entries) {
						if (authority.equals(entry.authority) && account.equals(entry.account) && name.equals(entry.name)) {
							entry.flags = flags;
							fNew = false;
							break;
						}
					}
					if (fNew)
						entries.add(new AccountEntry(name, authority, account, flags));
				}
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			return false;
		} finally {
			// Runs on every path, so the client is freed even after the early return in the catch.
			releaseClient(pcp);
		}
		return true;
	}

	public static boolean makeDirectory(String name, ArchivePath path) {
		ContentProviderClient pcp = acquireClient(path);
		if(null==pcp)
			return false;
		boolean result = false;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("_account", path.fragment);
			bundle.putParcelable("_uri", buildUri(path));
			bundle.putString("_name", name);
			// A null reply leaves result false; a reply without "_ret" reads as 0 and so counts as
			// success.
			bundle = pcp.call("mkdir", null, bundle);
			if(null!=bundle)
				result = bundle.getInt("_ret")==0;
		} catch (Exception e) {
			return false;
		} finally {
			releaseClient(pcp);
		}
		return result;
	}

	public static boolean deleteFile(ArchivePath path) {
		ContentProviderClient pcp = acquireClient(path);
		if(null==pcp)
			return false;
		boolean result = false;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("_account", path.fragment);
			bundle.putParcelable("_uri", buildUri(path));
			bundle = pcp.call("remove", null, bundle);
			if(null!=bundle)
				result = bundle.getInt("_ret")==0;
		} catch (Exception e) {
			return false;
		} finally {
			releaseClient(pcp);
		}
		return result;
	}

	public static boolean renameFile(String name, ArchivePath path) {
		ContentProviderClient pcp = acquireClient(path);
		if(null==pcp)
			return false;
		boolean result = false;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("_account", path.fragment);
			bundle.putParcelable("_uri", buildUri(path));
			bundle.putString("_name", name);
			bundle = pcp.call("rename", null, bundle);
			if(null!=bundle)
				result = bundle.getInt("_ret")==0;
		} catch (Exception e) {
			return false;
		} finally {
			releaseClient(pcp);
		}
		return result;
	}

	public static boolean transfer(ArchivePath pFrom, ArchivePath pTo, boolean fMove) {
		ContentProviderClient pcp = acquireClient(pFrom);
		if(null==pcp)
			return false;
		boolean ret = false;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("_account", pFrom.fragment);
			bundle.putParcelable("_uri", buildUri(pFrom));
			bundle.putParcelable("_uri_to", buildUri(pTo));

			// The client and account come from pFrom, while the destination URI is built from pTo.
			bundle = pcp.call(fMove ? "move" : "copy", null, bundle);
			if(null!=bundle)
				ret = bundle.getInt("_ret")==0;
		} catch (Exception e) {
			return false;
		} finally {
			releaseClient(pcp);
		}
		return ret;
	}

	public static DiskUsage getDiskUsage(ArchivePath path) {
		ContentProviderClient pcp = acquireClient(path);
		if(null==pcp)
			return null;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("_account", path.fragment);
			bundle.putParcelable("_uri", buildUri(path));

			bundle = pcp.call("disk", null, bundle);
			if(null!=bundle) {
				int ret = bundle.getInt("_ret");
				// A non-zero code, a null reply and an exception all give null.
				if(ret==0)
					return new DiskUsage(bundle.getString("_fs_type"), bundle.getLong("_used"), bundle.getLong("_free"));
			}
		} catch (Exception e) {
			return null;
		} finally {
			releaseClient(pcp);
		}
		return null;
	}

	public static String getError(ArchivePath path) {
		ContentProviderClient pcp = acquireClient(path);
		if(null==pcp)
			return null;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("_account", path.fragment);

			// Only the account is sent; the returned "_text" lets the stream classes replace a
			// generic I/O error.
			bundle = pcp.call("error", null, bundle);
			if(null!=bundle)
				return bundle.getString("_text");
		} catch (Exception e) {
			return null;
		} finally {
			releaseClient(pcp);
		}
		return null;
	}

	/**
	 * Returns null when there is no host or no application instance; the caller owns the client
	 * and must release it.
	 */
	public static ContentProviderClient acquireClient(ArchivePath path) {
		if(null==path.host)
			return null;
		Context ctx = ZApp.instance;
		if(null==ctx)
			return null;
		return ctx.getContentResolver().acquireUnstableContentProviderClient(path.host);
	}

	public static int getFlags(ArchivePath pLocation) {
		// The first match on account (fragment) and authority (host) wins; unknown locations give
		// 0.
		for (AccountEntry i : entries)
			if (i.account.equals(pLocation.fragment) && i.authority.equals(pLocation.host))
				return i.flags;
		return 0;
	}

	public static Uri buildUri(ArchivePath pLocation) {
		// host becomes the authority, fragment carries the account and suffix becomes the query
		// string.
		return new Uri.Builder().authority(pLocation.host).path(pLocation.path).fragment(pLocation.fragment).query(pLocation.suffix).build();
	}

	public static void discoverPlugins(Context pThis) {
		if (!initialized) {
			List<ResolveInfo> list = pThis.getPackageManager().queryIntentActivities(
				new Intent("ru.dornezo.zarchiver.plugin.PLUGIN_APPLICATION"), 0);
			ContentResolver pcr = pThis.getContentResolver();
			packages.clear();
			entries.clear();
			entries.ensureCapacity(list.size() * 2);
			// Packages whose query fails are not kept in packages.
			for (ResolveInfo info : list)
				if (queryAccounts(pcr, info.activityInfo.packageName))
					packages.add(info.activityInfo.packageName);
			initialized = true;
		}
	}

	public static boolean refreshAccounts() {
		// Needs API 17 or higher and at least one discovered package; otherwise it reports no
		// change.
		if (Build.VERSION.SDK_INT < 17 || packages.isEmpty())
			return false;
		Context app = ZApp.instance;
		if (app == null)
			return false;
		boolean res = false;
		// Only the count is compared at the end, so one account removed while another is added
		// reads as no change.
		int astat = entries.size();
		// mark every entry; entries reported again by their plugin get their flags replaced
		for (AccountEntry i : entries)
			i.flags |= 0x100000;
		ContentResolver pcr = app.getContentResolver();
		for (String i : packages)
			queryAccounts(pcr, i);
		for (Iterator<AccountEntry> i = entries.iterator(); i.hasNext();)
			if (BitFlags.hasFlag(i.next().flags, 1048576))
				i.remove();
		if (astat != entries.size())
			res = true;
		return res;
	}
}
