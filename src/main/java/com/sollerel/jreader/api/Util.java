package com.sollerel.jreader.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.Adler32;

public final class Util {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private Util() {
		// private
	}

	/**
	 * The values as given, for selection args and column lists; null stays null.
	 */
	public static String[] stringArray(String... values) {
		return values;
	}

	/**
	 * Example: {3, 42} gives {"3", "42"}. An empty input gives an empty array.
	 */
	public static String[] stringArray(long... values) {
		final String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = String.valueOf(values[i]);
		}
		return strings;
	}

	/**
	 * False for a null or an empty cursor.
	 */
	public static boolean cursorMoveToFirst(Cursor cursor) {
		return cursor != null && cursor.moveToFirst();
	}

	/**
	 * Safe to call with null or with a cursor that is already closed.
	 */
	public static void cursorClose(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Reads the rest of the reader verbatim (no newline is added or removed) and closes it.
	 */
	public static String readerToString(Reader reader) throws IOException {
		final StringBuilder sb = new StringBuilder();
		try {
			final char[] buffer = new char[HTTPHelper.IO_BUFFER_SIZE];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	public static void smoothScrollToPositionFromTopCompat(ListView listView, int position, int offset) {
		// Before Honeycomb the list jumps to the position without animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listView.smoothScrollToPositionFromTop(position, offset);
		} else {
			listView.setSelectionFromTop(position, offset);
		}
	}

	/**
	 * Total size in bytes of the files below dir; a null dir throws NullPointerException.
	 */
	public static long sizeOfDirectory(File dir) {
		long size = 0;
		// listFiles() gives null for an unreadable folder or a plain file. That subtree then
		// counts as 0.
		final File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? sizeOfDirectory(file) : file.length();
			}
		}
		return size;
	}

	/**
	 * si: steps of 1000 (kB, MB); otherwise steps of 1024 (KiB, MiB).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		// Example: 1536 bytes with si false: exp = 1, 1536 / 1024 = 1.5, so "1.5 KiB". 1500 with
		// si true gives "1.5 kB". Negative values return as "n B".
		final int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		final int exp = (int) (Math.log(bytes) / Math.log(unit));
		final String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// The default locale decides the decimal mark, e.g. "1,5 KiB".
		return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
	}

	public static boolean validateEmailAddress(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Adds the path of every plain file directly in dirPath, built as dirPath + separator + name
	 * like the cache paths of HTTPHelper. A missing folder adds nothing.
	 */
	public static void listFilesNonRecursive(Set<String> fileSet, String dirPath) {
		final File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					fileSet.add(dirPath + File.separator + file.getName());
				}
			}
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when connected, not while still connecting.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isWifiAvailable(Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only Wi-Fi counts; a mobile connection gives false here.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isExtStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Adler-32 of the URL's UTF-8 bytes, used as a cache file name; the same URL always gives the
	 * same name.
	 */
	public static String adler(String url) {
		final Adler32 adler32 = new Adler32();
		// A null url throws NullPointerException.
		adler32.update(url.getBytes(UTF_8));
		// The value is unsigned, 0 to 4294967295, printed in decimal.
		return String.valueOf(adler32.getValue());
	}

	/**
	 * Writes the text as UTF-8, creating the missing parent folders first.
	 */
	public static void writeStringToFile(File file, String text) throws IOException {
		final File parent = file.getParentFile();
		if (parent != null) {
			// The result of mkdirs is not checked. If the folder still cannot be made,
			// FileOutputStream throws FileNotFoundException.
			parent.mkdirs();
		}
		// An existing file is overwritten, not appended to.
		final Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF_8);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	public static String readStringFromFile(File file) throws IOException {
		return readerToString(new InputStreamReader(new FileInputStream(file), UTF_8));
	}

	public static boolean[] toPrimitiveArray(List<Boolean> list) {
		final boolean[] array = new boolean[list.size()];
		final Iterator<Boolean> iterator = list.iterator();
		for (int i = 0; i < array.length; i++) {
			// A null element throws NullPointerException on unboxing.
			array[i] = iterator.next();
		}
		return array;
	}

	/**
	 * Version name and code, e.g. "1.2 (12)"; null if the package cannot be found.
	 */
	public static String getInstalledAppVersion(Context context) {
		try {
			return AndroidHelper.getAppVersionName(context) + " (" + AndroidHelper.getAppVersionCode(context) + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getDeviceInfo() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")\n");
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		// Three lines; the last one has no trailing newline.
		sb.append("Build: ").append(Build.DISPLAY);
		return sb.toString();
	}

	/**
	 * published is in seconds, as the Reader API gives it and the Item table stores it.
	 */
	public static String formatDate(Context context, long published) {
		return DateUtils.formatDateTime(context, published * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}
}
