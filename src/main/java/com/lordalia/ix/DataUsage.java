/*
 * Keeps process-wide traffic counters and shows them as a text report. Other code calls the static
 * add methods to add request counts and byte sizes per channel. buildReport formats all counters
 * and their totals. The activity shows that report on resume and after Clear. Because the counters
 * are static, they are shared by every caller and restart from zero whenever the process starts or
 * reset runs.
 */
package com.lordalia.ix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import app.device2.DrawableRes;
import app.device2.LayoutRes2;

public class DataUsage extends Activity {
	/**
	 * Set when the class loads and again by reset. It is shown as the "Since" time of the report.
	 */
	private static long startTime = System.currentTimeMillis();
	
	private static long jobCount = 0;
	private static long jobIncoming = 0;
	private static long jobOutgoing = 0;
	private static long rsupportCount = 0;
	private static long rsupportIncoming = 0;
	private static long rsupportOutgoing = 0;
	private static long remoteSupportDownload = 0;
	private static long remoteSupportUpload = 0;
	private static long appStoreDownload = 0;
	private static long fileStoreDownload = 0;
	private static long fileStoreUpload = 0;
	private static long longPollCount = 0;
	private static long longPollIncoming = 0;
	private static long jobDownload = 0;
	/**
	 * Printed both as the FCM count and, through formatBytes, as its incoming size. It is also
	 * added into the Incoming and All totals.
	 */
	private static long fcm= 0;

	private static long diagCount = 0;
	private static long diagIncoming = 0;
	
	public static String buildReport() {
		StringBuilder sb = new StringBuilder();
		sb.append("Since: ");
		sb.append(new Date(startTime).toString());
		sb.append("\n\n");
		
		sb.append("Job:\t");
		sb.append("Count = ");
		sb.append(jobCount);
		sb.append("\tIncoming = ");
		sb.append(formatBytes(jobIncoming, false));
		sb.append("\tOutgoing = ");
		sb.append(formatBytes(jobOutgoing, false));
		
		sb.append("\nDownload :\t");
		sb.append("Total Download = ");
		// This total and the upload total are printed as raw byte numbers, not through
		// formatBytes.
		sb.append(remoteSupportDownload + fileStoreDownload + appStoreDownload + jobDownload);
		sb.append("\tremoteSupportDownload = ");
		sb.append(formatBytes(remoteSupportDownload, false));
		sb.append("\tfileStoreDownload = ");
		sb.append(formatBytes(fileStoreDownload, false));
		sb.append("\tappStoreDownload = ");
		sb.append(formatBytes(appStoreDownload, false));
		sb.append("\tjobDownload = ");
		sb.append(formatBytes(jobDownload, false));
		
		sb.append("\nUpload :\t");
		sb.append("Total Upload = ");
		sb.append(remoteSupportUpload + fileStoreUpload);
		sb.append("\tremoteSupportUpload = ");
		sb.append(formatBytes(remoteSupportUpload, false));
		sb.append("\tfileStoreUpload = ");
		sb.append(formatBytes(fileStoreUpload, false));
		
		sb.append("\nLongPoll:\t");
		sb.append("Count = ");
		sb.append(longPollCount);
		sb.append("\tIncoming = ");
		sb.append(formatBytes(longPollIncoming, false));

		sb.append("\nFCM :\t");
		sb.append("Count = ");
		sb.append(fcm);
		sb.append("\tIncoming = ");
		sb.append(formatBytes(fcm, false));
 		
		sb.append("\nDiag:\t");
		sb.append("Count = ");
		sb.append(diagCount);
		sb.append("\tIncoming = ");
		sb.append(formatBytes(diagIncoming, false));
		
		sb.append("\nRsupport:\t");
		sb.append("Count = ");
		sb.append(rsupportCount);
		sb.append("\tIncoming = ");
		sb.append(formatBytes(rsupportIncoming, false));
		sb.append("\tOutgoing = ");
		sb.append(formatBytes(rsupportOutgoing, false));
		
		sb.append("\nTotal:\t");
		sb.append("Count = ");
		// The total count sums only the job, long-poll, diag and remote-support counts.
		sb.append(jobCount + longPollCount + diagCount + rsupportCount);
		sb.append("\tIncoming = ");
		sb.append(formatBytes(jobIncoming + longPollIncoming + diagIncoming + rsupportIncoming + fcm, false));
		sb.append("\tOutgoing = ");
		sb.append(formatBytes(jobOutgoing + rsupportOutgoing, false));
		sb.append("\tAll = ");
		sb.append(formatBytes(jobIncoming + longPollIncoming + diagIncoming + rsupportIncoming + jobOutgoing + rsupportOutgoing 
							+ remoteSupportDownload + fileStoreDownload + appStoreDownload + jobDownload
							+ remoteSupportUpload + fileStoreUpload + fcm, false));
		
		return sb.toString();
	}
	
	/**
	 * Picks the largest power of the unit that fits. Example: 1536 bytes with si false gives exp =
	 * (int)(log 1536 / log 1024) = 1 and prefix "Ki", so 1536 / 1024 = 1.5 prints "1.5 KiB".
	 * Values below the unit print as "n B".
	 */
	private static String formatBytes(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) {
	    	return bytes + " B";
	    }
		
	    // Uses the prefix at index exp - 1 of "KMGTPE", which covers exponents 1 to 6.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
	    // Uses the default locale, so the decimal separator can be a comma.
	    return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	public static void addRemoteSupportDownload(long bytes) {
		remoteSupportDownload += bytes;
	}
	
	/**
	 * Counts one job request and adds its size to the outgoing job bytes. Incoming job bytes are
	 * added separately through addJobIncoming.
	 */
	public static void addJob(long bytes) {
		jobCount++;
		jobOutgoing += bytes;
	}
	
	public static void addJobIncoming(long bytes) {
		jobIncoming += bytes;
	}
	
	public static void addLongPoll() {
		longPollCount++;
	}
	
	public static void addLongPollIncoming(long bytes) {
		longPollIncoming += bytes;
	}
	
	public static void addRsupport() {
		rsupportCount++;
	}
	
	public static void addRemoteSupportUpload(long bytes) {
		remoteSupportUpload += bytes;
	}
	
	public static void addRsupportIncoming(long bytes) {
		rsupportIncoming += bytes;
	}
	
	public static void addRsupportOutgoing(long bytes) {
		rsupportOutgoing += bytes;
	}
	
	/**
	 * Zeroes every counter and restarts the "Since" time, for all callers in the process.
	 */
	public static void reset() {
		startTime = System.currentTimeMillis();
		
		jobCount = 0;
		jobIncoming = 0;
		jobOutgoing = 0;
		remoteSupportDownload = 0;
		fileStoreDownload = 0;
		appStoreDownload = 0;
		jobDownload = 0;
		remoteSupportUpload = 0;
		fileStoreUpload = 0;
		longPollCount = 0;
		longPollIncoming = 0;
		diagCount = 0;
		diagIncoming = 0;
		rsupportCount = 0;
		rsupportIncoming = 0;
		fcm = 0;
		
		rsupportOutgoing = 0;
	}
	
	/**
	 * Button handler: clears the counters and then redraws the report.
	 */
	public void onClear(View v) {
		reset();
		onRefresh(v);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(DrawableRes.DRAWABLE_MAIN);
	}
	
	/**
	 * The view argument is not used, so onResume can pass null. The null check covers a layout
	 * that has no such text view.
	 */
	public void onRefresh(View v) {
		TextView tvMain = (TextView) findViewById(LayoutRes2.LAYOUT_MAIN);
		if (tvMain != null) {
			tvMain.setText(buildReport());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		onRefresh(null);
	}
}
