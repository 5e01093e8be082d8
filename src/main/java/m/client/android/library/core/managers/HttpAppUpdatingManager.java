/*
 * Downloads resource update packages version by version, unzips them into a root directory and
 * reports progress, success or failure through one static callback. The constructor adds up the
 * per-version sizes and starts a package thread for the first item. That thread deletes the
 * version's listed files and starts one download thread per zip, one second apart. Each download
 * thread first tries a network manager's extension method by reflection, otherwise does a direct
 * GET, verifies, unzips and marks its file entry done. checkingDownloadIsDone moves to the next
 * version only when every file is done, and the static fail flag makes the first error stop all
 * threads and fire onFail once.
 */
package m.client.android.library.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpAppUpdatingManager {

	/**
	 * Ordered version items; each needs "files" and "remove_files" arrays and may carry
	 * "total_file_size", "version" and "role_id".
	 */
	private JSONObject[] totalUpdateItems = null;
	private String rootDir = null;
	/**
	 * Static, so constructing another manager replaces the callback every running thread reports
	 * to.
	 */
	private static HttpUpdateCallBack httpUpdateCallBack = null;
	private AbstractActivity callerObject = null;
	private String targetServerName;
	private static final int BUFFER_SIZE = 10 * 1024;
	private static final int UNZIP_BUFFER_SIZE = 10240;
	private static final int CONNECTION_TIMEOUT = 3 * 60 * 1000;
	private static final int READ_TIMEOUT = 3 * 60 * 1000;

	/**
	 * 최대 파일 동시 다운수의 Thread Starting 최소 시간 1 second
	 */
	private static final int DOWN_THREAD_STARTING_TIME = 1000;

	/**
	 * Denominator for the progress percentage: the summed package sizes, or the current file's
	 * Content-Length in old-server mode.
	 */
	private static int totalFileSize = 0;

	private static int totZipFileSize = 0;

	private static int totPlainFileSize = 0;

	/**
	 * Bytes counted so far across all download threads, updated under the class lock in
	 * deliveryProgressInfo and addReceivedDataSize.
	 */
	private static int totReceivedData = 0;

	/**
	 * Index of the next version to start, so the version being downloaded is always verPos - 1.
	 */
	private static int verPos = 0;

	/**
	 * True when no item reports a total_file_size, which makes each download restart the progress
	 * totals from its own length.
	 */
	private static boolean m_bIsOldServer = false;

	/**
	 * Set once by processResUpdateError and polled by the download and unzip loops so that one
	 * failure stops the others.
	 */
	private static boolean isFailAppUpdating = false;

	public HttpAppUpdatingManager(JSONObject[] _updateItems, String _rootDir, String _targetServerName, HttpUpdateCallBack _httpUpdateCallBack, AbstractActivity _callerObject) {
		totalUpdateItems = _updateItems;
		rootDir = _rootDir;

		targetServerName = _targetServerName;

		httpUpdateCallBack = _httpUpdateCallBack;

		callerObject = _callerObject;

		// Clears the static counters and fail flag left by an earlier run before any thread
		// starts.
		verPos = 0;
		isFailAppUpdating = false;
		totZipFileSize = 0;
		totReceivedData = 0;
		m_bIsOldServer = false;

		// With an empty item array no thread starts and the callback never fires.
		if (totalUpdateItems.length > 0) {
			try {
				for (int i = 0; i < totalUpdateItems.length; i++) {
					// Items without total_file_size add nothing; sizes 300 and 200 give a total of
					// 500.
					if (totalUpdateItems[i].isNull("total_file_size") == false) {
						totZipFileSize += totalUpdateItems[i].getInt("total_file_size");
					}
				}

				totalFileSize = totZipFileSize;

				if (totalFileSize == 0) {
					m_bIsOldServer = true;
				}
			} catch (Exception e) {
			}
			// Starts version 0 and post-increments verPos to 1, matching the verPos - 1 lookup in
			// checkingDownloadIsDone.
			new DownloadResourcePackageThread(totalUpdateItems[verPos++]).start();

		}
	}

	/**
	 * Runs one version: deletes its obsolete files, then launches a download thread per zip entry.
	 */
	private class DownloadResourcePackageThread extends Thread {

		private JSONArray resourceFilesByVersion = null;
		private JSONArray removeFilesByVersion = null;
		JSONObject item = null;

		/**
		 * If "files" is missing, neither array is assigned, so run() throws on the null array and
		 * reports failure.
		 */
		public DownloadResourcePackageThread(JSONObject _updateFiles) {
			try {
				item = _updateFiles;

				resourceFilesByVersion = _updateFiles.getJSONArray("files");
				removeFilesByVersion = _updateFiles.getJSONArray("remove_files");

			} catch (Exception e) {
			}
		}

		@Override
		public void run() {

			boolean isSuccess = true;

			try {

				// 리소스 버전정보 파일에서 삭제해야 할 파일이 있다면 제거
				for (int j = 0; j < removeFilesByVersion.length(); j++) {
					// Both the plain and ".enc" forms are removed, matching unZip, which keeps
					// only one of the two forms.
					FileUtil.removeFile(removeFilesByVersion.getString(j).trim());
					FileUtil.removeFile(removeFilesByVersion.getString(j).trim() + ".enc");
				}

				for (int j = 0; j < resourceFilesByVersion.length(); j++) {
					// The name is the current time in milliseconds followed by the index, so
					// entries started in the same millisecond still get distinct names.
					String _fileName = Long.toString(Calendar.getInstance().getTimeInMillis()) + j + ".zip";
					new DownloadResourcesThread(resourceFilesByVersion.getJSONObject(j), _fileName).start();
					// run() returns after starting the threads, not after they finish; completion
					// is tracked through the "done" flags.
					Thread.sleep(DOWN_THREAD_STARTING_TIME);
				}

				// 다운로드할 파일 여부를 체크하여 최종 완료 확인 데이터 변조
				if (resourceFilesByVersion.length() <= 0) {
					item.put("done", true);
					checkingDownloadIsDone(item);
				}

			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
			}

			// Failure is reported only when a callback has been set.
			if (httpUpdateCallBack != null) {
				if (isSuccess == false) {
					processResUpdateError();
					Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #1");
				}
			}
		}
	}

	/**
	 * 리다이렉트 response code를 받으면 Location 헤더의 주소를 반환한다.
	 * 
	 * @param connection
	 * @return 리다이렉트 주소, 리다이렉트가 아니면 null
	 */

	private String getRedirectLocation(HttpURLConnection connection) {
		// Returns the Location header only for 301, 302 or 307; any other code, a null connection
		// or an error gives null.
		String url = null;

		try {
			if (connection == null) {
				return null;
			}

			if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == 307 || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				Logger.e(connection.getResponseCode() + "");

				url = connection.getHeaderField("Location");
			}
		} catch (Exception e) {
		}

		return url;
	}

	/**
	 * Opens and connects a GET with three-minute connect and read timeouts. For https it installs
	 * the factory from trustAllHosts, and when the host matches CommonLibHandler's OpenSSL host
	 * name, hostname checks use that same match.
	 */
	private HttpURLConnection getConnection(String downurl) throws IOException {

		// 리다이렉트 허용
		HttpURLConnection.setFollowRedirects(true);
		// These are process-wide static switches. Automatic following does not cross between http
		// and https, which is why run() also loops on getRedirectLocation.
		HttpsURLConnection.setFollowRedirects(true);

		HttpURLConnection con = null;
		URL url = new URL(downurl);

		if (url.getProtocol().toLowerCase().equals("https")) {

			final HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
			https.setSSLSocketFactory(trustAllHosts());
			if (!TextUtils.isEmpty(CommonLibHandler.getInstance().getOpenSSLHostName()) && CommonLibHandler.getInstance().isOpenSSLHostName(url.getHost())) {
				https.setHostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String s, SSLSession sslSession) {
						return CommonLibHandler.getInstance().isOpenSSLHostName(s);
					}
				});
			}

			con = https;
		} else {
			con = (HttpURLConnection) url.openConnection();
		}

		con.setRequestMethod("GET");
		con.setConnectTimeout(CONNECTION_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setDoInput(true);
		con.setDoOutput(false);

		con.connect();

		return con;
	}

	/**
	 * Downloads one zip for one file entry, verifies it by MD5 or size, unzips it next to itself
	 * and marks the entry done.
	 */
	public class DownloadResourcesThread extends Thread {

		private String md5 = null;
		private String downloadUrl = null;
		private JSONObject updateItem = null;
		private File downFile = null;
		boolean isSuccess = true;
		/**
		 * Content-Length of the final response, or -1 when the server sends none; used by the
		 * size-only acceptance check.
		 */
		long fileSize = 0;

		/**
		 * rootDir must end with a path separator, because the file name is appended to it
		 * directly.
		 */
		public DownloadResourcesThread(JSONObject _updateItem, String _downFileName) {

			try {
				md5 = _updateItem.getString("md5").trim();
				downloadUrl = _updateItem.getString("url").trim();
				updateItem = _updateItem;
				downFile = new File(rootDir + _downFileName);
				PLog.i("DownloadResourcesThread", downloadUrl);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {

			// 확장 모듈로 다운로드하지 못하면 내부 모듈로 직접 다운로드한다.
			if (!Check_extend_resourceUpdate(downloadUrl, downFile, this)) {
				// Reached only when the reflective extension call failed; when it succeeds this
				// thread does nothing more, and downloadFinish holds the verify-and-unzip steps
				// for that path.
				try {
					PLog.i("onProgress", "내부 모듈을 이용하여 다운로드 합니다.");
					PLog.i("onProgress", "Will download res file[" + downFile.getPath() + "]");

					HttpURLConnection con = null;

					// Each redirect opens a new connection to the Location URL until a
					// non-redirect response arrives, and that last connection is read.
					while (true) {
						con = getConnection(downloadUrl);
						if ((downloadUrl = getRedirectLocation(con)) == null) {
							break;
						}
					}

					fileSize = con.getContentLength();

					// A positive Content-Length under 10 KB sizes the buffer exactly; for example,
					// 4000 gives 4000 bytes, while -1 or 50000 gives BUFFER_SIZE.
					int readSize = BUFFER_SIZE > con.getContentLength() && con.getContentLength() > 0 ? con.getContentLength() : BUFFER_SIZE;

					byte[] buffer = new byte[readSize];
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(downFile));
					BufferedInputStream in = new BufferedInputStream(con.getInputStream());

					int read = 0;

					// In old-server mode the totals restart for this file, so the percentage
					// describes the current file only.
					if (m_bIsOldServer == true) {
						totalFileSize = con.getContentLength();
						totReceivedData = 0;
					}

					while ((read = in.read(buffer)) != -1) {
						// A failure in another thread ends this download after the current chunk;
						// onFail has already fired, so nothing more is reported.
						if (isFailAppUpdating) {
							out.close();
							in.close();
							con.disconnect();
							return;
						}

						out.write(buffer, 0, read);

						// Every chunk feeds the shared counter, so the percentage covers all
						// concurrent downloads.
						deliveryProgressInfo(read);
					}
					out.flush();
					out.close();

					in.close();
					con.disconnect();

					con = null;

					PLog.d("UpdateResource RES", "server md5: " + md5 + " client md5 : " + MD5Util.getDigest(downFile.getPath()));
					PLog.d("UpdateResource RES", "downFile.getPath(): " + downFile.getPath() + "file size [" + downFile.length() + "]");

					// The file is accepted when the MD5 matches ignoring case, or when MD5
					// validation is off and the byte count equals Content-Length.
					if (md5.equalsIgnoreCase(MD5Util.getDigest(downFile.getPath())) || (fileSize == downFile.length() && !CommonLibHandler.getInstance().getMd5Validation())) {
						String filepath = downFile.getPath();
						// The directory of downFile with its trailing slash, that is rootDir, so
						// zip entry paths resolve relative to rootDir.
						String targetPath = filepath.substring(0, filepath.lastIndexOf('/') + 1);

						// zip을 해제후 파일 이동
						if (!unZip(new FileInputStream(downFile), new File(targetPath))) {
							isSuccess = false;
							Logger.e("UNZIP ERROR");
						}
					} else {
						isSuccess = false;
						Logger.e("MD5 CHECK ERROR");
					}

					// 임시 파일 삭제

					FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));

					// Failure goes through processResUpdateError, so only the first failing thread
					// triggers onFail.
					if (isSuccess == false) {
						processResUpdateError();
						Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
						return;
					}

					// updateItem is the same object held in the version's "files" array, so
					// setting "done" here is what checkingDownloadIsDone sees.
					updateItem.put("done", true);
					checkingDownloadIsDone(updateItem);
				} catch (Exception e) {
					// Any exception counts as failure; the downloaded file is then logged as UTF-8
					// text.
					e.printStackTrace();
					processResUpdateError();
					Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3");

					try {
						Logger.e(FileIoUtil.readFile(downFile.getAbsolutePath(), "utf-8"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		/**
		 * Same verify, unzip and complete sequence as the end of run(), but it hashes the bytes
		 * from FileUtil.readFile and compares the two hashes in upper case.
		 */
		public void downloadFinish() {
			try {
				PLog.i("DownloadResourcesThread", "downloadFinish()");
				PLog.i("DownloadResourcesThread", downFile.getPath());

				if (md5.toUpperCase().equals(MD5Util.getMD5Hash(FileUtil.readFile(downFile.getPath())).toUpperCase()) || (fileSize == downFile.length() && !CommonLibHandler.getInstance().getMd5Validation())) {
					String filepath = downFile.getPath();
					String targetPath = filepath.substring(0, filepath.lastIndexOf('/') + 1);

					// zip을 해제후 파일 이동
					if (!unZip(new FileInputStream(downFile), new File(targetPath))) {
						isSuccess = false;
					}
				} else {
					isSuccess = false;
				}

				// 임시 파일 삭제
				FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));
				if (isSuccess == false) {
					processResUpdateError();
					Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
					return;
				}

				updateItem.put("done", true);
				checkingDownloadIsDone(updateItem);
			} catch (Exception e) {
				e.printStackTrace();
				processResUpdateError();
				Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3-1");
			}

		}

		/**
		 * Gets the network manager configured for targetServerName and invokes its
		 * extendResourceFileDownload by reflection. Returns true whenever the call returns
		 * normally, whatever it returns; the caught reflection errors return false so the internal
		 * download is used.
		 */
		private boolean Check_extend_resourceUpdate(String _updateUrl, File _downFile, DownloadResourcesThread _downloadResourcesThread) {
			boolean check = false;
			Object result = null;
			Method dymMethod = null;
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> selectedNetInfo = (HashMap<String, Object>) CommonLibHandler.getInstance().netConnInfos.get(targetServerName);
				Object obj = CommonLibHandler.getInstance().getNetworkManager(selectedNetInfo);
				dymMethod = obj.getClass().getMethod("extendResourceFileDownload", String.class, File.class, DownloadResourcesThread.class);
				result = dymMethod.invoke(obj, _updateUrl, _downFile, _downloadResourcesThread);
				PLog.i("HttpAppUpdatingManager", "extendResourceFileDownload " + ((result != null) ? result.getClass().getName() : null) + " : " + result);
				check = true;

			} catch (IllegalAccessException e) {
			} catch (NoSuchMethodException e1) {
			} catch (IllegalArgumentException e2) {
			} catch (InvocationTargetException e3) {
			}
			return check;
		}
	}

	/**
	 * Synchronized and latched: the first call sets the flag and fires onFail, and later calls do
	 * nothing until the flag is reset by the setter or a new constructor.
	 */
	public static synchronized void processResUpdateError() {
		if (isFailAppUpdating == false) {
			isFailAppUpdating = true;
			httpUpdateCallBack.onFail("UPDATE_RESOURCE_ERROR", null);
		}
	}

	/**
	 * 각각의 파일의 다운로드가 완료 되었을때, 해당 버전의 모든 파일의 다운로드가 완료 되면, 다음 버전의 업데이트파일 다운로드 실행
	 * 마지막 버전까지 완료 되었다면, 해당 서버랑의 모든 업데이트가 완료된 것으로 판단하여 Actvity로 메시지 출력
	 * 
	 * @param doneObject
	 */
	private synchronized void checkingDownloadIsDone(JSONObject doneObject) {
		try {
			// Synchronized so threads that finish together check one at a time; only the thread
			// that marks the last file done gets past the loop.
			JSONArray selectedFiles = totalUpdateItems[verPos - 1].getJSONArray("files");

			for (int j = 0; j < selectedFiles.length(); j++) {
				// 만약 하나의 버전 파일중에 한파일이라도 다운로드 되지 않은 파일이 있다면, 다음 버전 업데이트를 진행하지 않음.
				if (selectedFiles.getJSONObject(j).isNull("done") || selectedFiles.getJSONObject(j).getBoolean("done") == false) {
					PLog.i("UpdateResource RES", "Resource download is not finished.");
					return;
				}
			}

			JSONObject updateObject = totalUpdateItems[verPos - 1];

			PLog.i("UpdateResource RES", "Resource download is successed!!");

			String resID = null;

			if (updateObject.has("role_id")) {
				resID = updateObject.getString("role_id");
			}

			// With three versions, finishing index 0 leaves verPos at 1, so item 1 starts and
			// verPos becomes 2; finishing index 2 leaves verPos at 3, and the final branch runs.
			if (verPos < totalUpdateItems.length) {
				// Next Version
				new DownloadResourcePackageThread(totalUpdateItems[verPos++]).start();
			} else {

				// Last Version
				httpUpdateCallBack.onSuccess(updateObject.getString("version"), resID);

				// The version-specific onSuccess above reports the last item's version and role_id
				// (null when absent); progress is then forced to 100 before the plain onSuccess.
				if (httpUpdateCallBack != null) {
					// update progress 맞춤 및 메시지를 보냄.
					httpUpdateCallBack.onProgress(100, 100, 0, 100);
					// update 성공 메시지를 보냄.
					httpUpdateCallBack.onSuccess();

					// The caches are cleared only when the stored value parses as true, ignoring
					// case.
					String cacheClear = CommonLibUtil.getVariableFromStorage("KEY_RESOURCE_UPDATE_CACHE_CLEAR", callerObject);

					if (!TextUtils.isEmpty(cacheClear) && Boolean.valueOf(cacheClear.toLowerCase())) {
						clearApplicationCache(callerObject, null);
						// WebView calls must run on the UI thread; each clear has its own try so a
						// failure in one still lets the other run.
						if (callerObject instanceof MainActivity) {
							final MainActivity activity = (MainActivity) callerObject;
							callerObject.runOnUiThread(new Runnable() {

								public void run() {
									try {
										activity.getWebView().clearCache(true);
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										activity.getWebView().clearFormData();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}

					}
				}

			}
		} catch (Exception e) {
			// Any JSON error while reading the items counts as an update failure.
			processResUpdateError();
			PLog.i("UpdateResource RES", "httpUpdateCallBack.onFail #4");
		}
	}

	/**
	 * Recursively deletes the files under the app cache directory, or under the given directory,
	 * keeping the directories themselves; errors stop the walk silently.
	 */
	private void clearApplicationCache(Context context, File file) {
		File dir = null;

		if (file == null) {
			dir = context.getCacheDir();
		} else {
			dir = file;
		}

		if (dir == null) {
			return;
		}

		File[] children = dir.listFiles();

		try {
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					clearApplicationCache(context, children[i]);
				} else {
					children[i].delete();
				}

				try {
					Logger.v(children[i].getAbsolutePath());
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * 다운로드 현황을 Callback쪽으로 보낸다. 진행률의 일의 자리가 바뀔 때와 100% 이상일 때만 알린다.
	 * 
	 * @param _received
	 */

	static int gap = -1;

	/**
	 * The percentage is received/total*100, truncated, and the callback fires when its ones digit
	 * differs from the last one reported, or always at 100 or more. With a total of 1000, 10 bytes
	 * gives 1% and fires; 5 more gives 1.5%, which truncates to 1, so nothing fires. A zero total
	 * divides to Infinity, which the cast turns into Integer.MAX_VALUE, so every chunk reports.
	 */
	public static synchronized void deliveryProgressInfo(int _received) {

		int numRemaining = 0;
		int percentage = 0;

		totReceivedData += _received;

		numRemaining = totalFileSize - totReceivedData;
		percentage = (int) (((double) totReceivedData / totalFileSize) * 100);

		int process_per = percentage % 10;

		if (percentage >= 100) {
			httpUpdateCallBack.onProgress(totalFileSize, _received, numRemaining, percentage);

			PLog.i("UpdateResource RES", "deliveryProgressInfo total[" + totalFileSize + "], received[" + totReceivedData + "], remain[" + numRemaining + "], percentage[" + percentage + "]");

		} else {
			if (gap != process_per) {
				gap = process_per;
				httpUpdateCallBack.onProgress(totalFileSize, _received, numRemaining, percentage);

				PLog.i("UpdateResource RES", "deliveryProgressInfo total[" + totalFileSize + "], received[" + totReceivedData + "], remain[" + numRemaining + "], percentage[" + percentage + "]");
			}
		}
	}

	/**
	 * 
	 * Zip 파일 데이터 처리 소비량 등을 증가 시킬때 사용
	 * 
	 * @param _readSize
	 */
	public static synchronized void addReceivedDataSize(int _readSize) {
		// Adds to the shared counter without sending a progress callback.
		totReceivedData += _readSize;
	}

	/**
	 * Extracts entries in order and stops at the fail flag, an entry resolving outside targetDir,
	 * or a write error, returning false. Errors from reading the next entry propagate to the
	 * caller.
	 */
	private boolean unZip(InputStream zipStream, File targetDir) throws IOException {

		boolean isSuccess = true;
		ZipInputStream zis = null;
		ZipEntry zentry = null;
		String fileNameToUnzip = null;

		zis = new ZipInputStream(zipStream);

		while ((zentry = zis.getNextEntry()) != null) {
			if (isFailAppUpdating) {
				isSuccess = false;
				break;
			}

			fileNameToUnzip = zentry.getName();
			PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip + " ]");

			// The path is checked before anything is written, so an entry like "../x" never
			// creates a file.
			File targetFile = new File(targetDir, fileNameToUnzip);

			if (!isInsideDir(targetDir, targetFile)) {
				Logger.e("INVALID ZIP ENTRY : " + fileNameToUnzip);
				isSuccess = false;
				break;
			}

			if (zentry.isDirectory()) {
				targetFile.mkdir();
			} else {
				// Parent directories are created because a zip may list files without their
				// directory entries.
				File parent = new File(targetFile.getParent());

				if (!parent.exists()) {
					parent.mkdirs();
				}

				try {
					unzipEntry(zis, targetFile);

					// Keeps one form per file: extracting "a.js.enc" deletes "a.js", and
					// extracting "a.js" deletes "a.js.enc". replace removes every ".enc"
					// occurrence in the name.
					if (fileNameToUnzip.contains(".enc")) {
						File removeFile = new File(targetDir, fileNameToUnzip.replace(".enc", ""));
						if (removeFile.exists() && isInsideDir(targetDir, removeFile)) {
							removeFile.delete();
							Logger.i(removeFile.getName() + "  deleted");
						}
					} else {
						File removeFile = new File(targetDir, fileNameToUnzip + ".enc");
						if (removeFile.exists() && isInsideDir(targetDir, removeFile)) {
							removeFile.delete();
							Logger.i(removeFile.getName() + "  deleted");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					isSuccess = false;
					break;
				}
			}
		}

		if (zis != null) {
			zis.close();
		}

		return isSuccess;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator-terminated prefix stops
	 * "/data/res2" from counting as inside "/data/res".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Reads the current entry until its end (-1) and overwrites targetFile with it.
	 */
	private File unzipEntry(ZipInputStream zis, File targetFile) throws IOException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(targetFile);
			bos = new BufferedOutputStream(fos);
			byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
			int len = 0;

			while ((len = zis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			bos.flush();
			if (fos != null)
				fos.close();
			if (bos != null)
				bos.close();
		}
		return targetFile;
	}

	/**
	 * The flag and counter are static, so these setters affect every running manager.
	 */
	public static void setIsFailAppUpdating(boolean value) {
		isFailAppUpdating = value;
	}

	public static boolean getIsFailAppUpdating() {
		return isFailAppUpdating;
	}

	public static void setTotReceivedData(int value) {
		totReceivedData = value;
	}

	public static int getTotReceivedData() {
		return totReceivedData;
	}

	/**
	 * onFail and onProgress do nothing by default; on completion, onSuccess(version, resId) fires
	 * before onSuccess().
	 */
	public static abstract class HttpUpdateCallBack {
		public void onFail(String errType, Exception e) {
		}

		public abstract void onSuccess(String version, String resId);

		public abstract void onSuccess();

		public synchronized void onProgress(int totalSize, int readSize, int remainingSize, int percentage) {
		}
	}

	// 플랫폼 기본 trust manager
	private static X509TrustManager getDefaultTrustManager() throws CertificateException {
		// Initializing with a null KeyStore loads the platform's default trusted CAs; the first
		// X509TrustManager found is returned.
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default trust manager.");
	}

	/**
	 * Builds a TLS socket factory from one custom trust manager. When g_bIsSelfCertificated is
	 * false, each certificate's validity dates are checked, and server chains are then checked by
	 * the platform default trust manager. If context setup throws, the default factory is
	 * returned.
	 */
	private static SSLSocketFactory trustAllHosts() {
		// Create a trust manager that accepts self-signed certificates only when configured
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws java.security.cert.CertificateException {
				try {
					if (CommonLibHandler.getInstance().g_bIsSelfCertificated) {
						// nothing
					} else {
						for (X509Certificate _chain : x509Certificates)
							_chain.checkValidity();
					}

				} catch (CertificateExpiredException e) {
					throw new CertificateException("Certificate not valid or trusted.");
				} catch (CertificateNotYetValidException e) {
					throw new CertificateException(e.getMessage());
				}
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					if (CommonLibHandler.getInstance().g_bIsSelfCertificated) {
						// nothing
					} else {
						for (X509Certificate _chain : chain)
							_chain.checkValidity();
						getDefaultTrustManager().checkServerTrusted(chain, authType);
					}

				} catch (CertificateExpiredException e) {
					throw new CertificateException("Certificate not valid or trusted.");
				} catch (CertificateNotYetValidException e) {
					throw new CertificateException(e.getMessage());
				}
			}
		} };

		// The trust manager serves the update's connection alone
		try {
			// A new context is built on every call, so each https connection gets its own factory.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());

			return sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return HttpsURLConnection.getDefaultSSLSocketFactory();
	}

}
