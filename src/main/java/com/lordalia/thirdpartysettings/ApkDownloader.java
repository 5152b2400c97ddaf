/*
 * Downloads a product APK on a background thread and installs it, reporting status through one
 * static progress value shared by every instance. The constructor picks a URL and package name
 * from the product index (0 to 2) and checks whether the app is already installed or the file is
 * already on storage. It then registers itself in one of three static slots that
 * RemoteSettingsHelper.getDownloader reads. run() downloads to the external storage root, then
 * tries a direct install and falls back to the system installer screen. The static apkPath, set by
 * the check or the download, is the file installDownloadedApk installs.
 */
package com.lordalia.thirdpartysettings;

import android.content.Intent;
import android.os.Environment;
import android.webkit.URLUtil;

import app.util.AndroidUtils;

import com.lordalia.capture.Logger;
import com.lordalia.DeviceUtils;
import com.lordalia.NixSettings;
import com.lordalia.DownloadManagerUtils;
import com.lordalia.NixApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader extends Thread {

	/**
	 * Status codes: -1 not started, -2 failed, 0 to 100 percent downloaded, 201 package already
	 * installed; one value for all products.
	 */
	protected static int progress = -1; 	
	
	// Progress values defined for different status
	private static final int GET_APK_FAILED = -2;
	private static final int ALREADY_EXISTS = 201;
	private static String apkPath = "";
	
	private int productIndex = -1;
	private String url = "";
	private String packageName = "";
	
    public static ApkDownloader surelockDownloader = null;
    public static ApkDownloader surefoxDownloader = null;
    public static ApkDownloader surevideoDownloader = null;
	
	private static void setProgress(int progress) {
	    ApkDownloader.progress = progress;
    } 
	
	/**
	 * Order matters: url is resolved before checkExisting uses it, packageName before
	 * checkExisting looks up the package, and registration comes last. A blank downloadUrl gives
	 * the product default, since url is still empty when defaultUrl runs.
	 */
	ApkDownloader(int pi, String downloadUrl) {
	    productIndex = pi;
		
	    url = DeviceUtils.isBlank(downloadUrl) ? defaultUrl() : downloadUrl;
	    packageName = resolvePackageName();
	    checkExisting();
	    registerInstance();
    }
	
	/**
	 * The first connection only reads headers to derive the file name and expected length; a
	 * second stream does the copy. Returns true after a skip or a full copy, and false with
	 * progress -2 on any exception.
	 */
	public static boolean download(String url){
	    try {
            URL fileUrl = new URL(url);
            
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(30000);
            
            HttpURLConnection.setFollowRedirects(true);
            conn.connect();
            String contentDisposition = conn.getHeaderField("Content-Disposition");
            String contentType = conn.getContentType();
            int fileLength = conn.getContentLength();
            conn.disconnect();
            
            apkPath = Environment.getExternalStorageDirectory() + "/" + DownloadManagerUtils.extractFileName(URLUtil.guessFileName(url, contentDisposition, contentType));
            
            File apkFile = new File(apkPath);
            // A Content-Length of -1 (unknown) never equals a file length, so such files are
            // always fetched again.
            if(apkFile.exists() && apkFile.isFile() && apkFile.length() == fileLength) {
                // File already existing no need to re-download
                setProgress(100);
                return true;
            }
            InputStream input = null;
            OutputStream out = null;
            try {
            input = new BufferedInputStream(fileUrl.openStream());
            out = new FileOutputStream(apkPath);
            
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                out.write(data, 0, count);
                total += count;
                try{
                    // Progress is total*100/fileLength, e.g. 1,024 of 4,096 bytes gives 25; total
                    // is a long, so the product cannot overflow for large files. With an unknown
                    // length the value stays unchanged until the end sets 100, and only changes
                    // are stored.
                    int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : ApkDownloader.progress;
                    if(progress != ApkDownloader.progress) {
                        setProgress(progress);
                    }
                }catch(Exception e){
                    Logger.logException(e);
                }
            }
            
            out.flush();
            out.close();
            input.close();
            if(fileLength <= 0) {
                setProgress(100);
            }
            } finally {
                DeviceUtils.closeQuietly(out);
                DeviceUtils.closeQuietly(input);
            }
            return true;
        }
        catch (Exception e) {
        	Logger.logException(e);
            setProgress(ApkDownloader.GET_APK_FAILED);
        }
        return false;
    }
	
	/**
	 * Returns true only when the service provider reports a direct install. If that fails or
	 * throws, the system installer is shown for the same file and false is returned, even though
	 * the user may still install from there.
	 */
	public static boolean installDownloadedApk() {
		boolean isInstalled = false;
		
		try {
			isInstalled = NixApplication.getServiceProvider(NixSettings.appContext).installApk(apkPath);
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		if(!isInstalled){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(AndroidUtils.getFileUri(NixSettings.appContext, new File(apkPath)), "application/vnd.android.package-archive");
			// NEW_TASK is needed to start an activity from a non-activity context, and the read
			// grant lets the installer open the file URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			NixSettings.appContext.startActivity(intent);
		}
		
		return isInstalled;
	}
	
	  /**
	   * Indices other than 0, 1 and 2 fill no slot, so getDownloader will not find such an
	   * instance later.
	   */
	  private void registerInstance () {
	        if(productIndex == 0) {
	            surelockDownloader = this;
	        } else if(productIndex == 1) {
	            surefoxDownloader = this;
	        } else if(productIndex == 2) {
	            surevideoDownloader = this;
	        }
	    } 
	  
	  /**
	   * Returns the stored url when set, otherwise the product default. An unknown index gives an
	   * empty string, which makes new URL throw in download and so sets progress to -2.
	   */
	  private String defaultUrl() {	
	      if(DeviceUtils.isBlank(url)) {
              if(productIndex == 0) {
                  return "https://downloads.example/support/inout/surelock.apk";
              } else if(productIndex == 1) {
                  return "https://downloads.example/support/inout/surefox.apk";
              } else if(productIndex == 2) {
                  return "https://downloads.example/support/inout/surevideo.apk";
              }
              return "";
          }    
	      return url;
	  }
	  
	  /**
	   * Returns true when the package is installed (progress 201) or when a file of the
	   * server-reported length already exists at the derived path (progress 100). Otherwise it
	   * returns false and leaves progress unchanged; network errors are only logged. As a side
	   * effect it sets the static apkPath.
	   */
	  protected boolean checkExisting() {
	        boolean status = DeviceUtils.isPackageInstalled(NixSettings.appContext, packageName);
	        if(!status){
	            try {
	                
	                URL fileUrl = new URL(defaultUrl());
	                
	                HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
	                conn.setConnectTimeout(30000);
	                
	                HttpURLConnection.setFollowRedirects(true);
	                conn.connect();
	                String contentDisposition = conn.getHeaderField("Content-Disposition");
	                String contentType = conn.getContentType();
	                int fileLength = conn.getContentLength();
	                conn.disconnect();
	                
	                apkPath = Environment.getExternalStorageDirectory() + "/" + DownloadManagerUtils.extractFileName(URLUtil.guessFileName(url, contentDisposition, contentType));
	                
	                File apkFile = new File(apkPath);
	                if(apkFile.exists() && apkFile.isFile() && apkFile.length() == fileLength) {
	                    status = true;
	                    setProgress(100);
	                    //Already Exists
	                }   
	            } catch(Exception e) {
	                Logger.logException(e);
	            }
	        }  else {
	            setProgress(ALREADY_EXISTS);
	        }
	        return status;
	    } 
	  
	  /**
	   * Fills packageName from KnownProducts only while it is blank; unknown indices keep it
	   * empty.
	   */
	  public  String resolvePackageName() {
	        if(DeviceUtils.isBlank(packageName)) {
	            if(productIndex == 0) {
	                packageName = KnownProducts.productPackages[0];
	            } else if(productIndex == 1) {
	                packageName = KnownProducts.productPackages[1];
	            }  else if(productIndex == 2) {
	                packageName = KnownProducts.productPackages[2];
	            } 
	        }
	        return packageName;
	    }

	  
	  @Override
	  public void run () {
	      // Progress is reset to 0 before the download, so getDownloader treats this instance as
	      // running.
	      int test = 0;
	      setProgress(test);
	      if(download(defaultUrl())) {
	          installDownloadedApk();
	      }
	    }

}
