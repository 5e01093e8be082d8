/*
 * Robolectric tests that run HttpAppUpdatingManager against local HTTP and HTTPS servers, which
 * serve zip packages from one in-memory map. They check the order of callbacks, the extracted and
 * removed files, failures on a bad md5, an escaping or corrupt entry or an unreachable server, the
 * certificate rules, cache clearing, and downloads through an app-supplied network manager. Each
 * update is awaited until Recorder sees onFail or the final onSuccess. CommonLibHandler is a
 * process-wide singleton, so tearDown restores its flags and server map after every test.
 */
package m.client.android.library.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HttpAppUpdatingManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Maps a request path, without its leading slash, to a response body; all servers started here
	 * share this map.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private MainActivity activity;
	private File root;
	private String base;

	@Before
	public void setUp() throws Exception {
		// setup() drives the activity through onCreate, so its WebView exists before any test uses
		// it.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		root = tmp.newFolder("root");
		// Port 0 lets the system pick a free port, and the trailing slash lets package names be
		// appended directly.
		base = "http://127.0.0.1:" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)) + "/";
	}

	@After
	public void tearDown() {
		// A delay of 0 stops each server at once, so no port stays bound into the next test.
		servers.forEach(s -> s.stop(0));
		// Without these resets, a test that turns off md5 checks or trusts self-signed
		// certificates would change the results of later tests.
		CommonLibHandler handler = CommonLibHandler.getInstance();
		handler.setMd5Validation(true);
		handler.g_bIsSelfCertificated = false;
		handler.setOpenSSLHostName(null);
		handler.netConnInfos.clear();
	}

	int serve(HttpServer server) {
		server.createContext("/", exchange -> {
			// substring(1) drops the leading slash, so "/v1.zip" looks up "v1.zip"; an unknown
			// path gets 404, and length -1 sends no body.
			byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	/** An HTTPS server with a self-signed certificate made now; returns its base url. */
	String httpsBase(String... names) throws Exception {
		// servers.size() gives each call its own keystore file.
		File keyStore = new File(tmp.getRoot(), "key" + servers.size() + ".p12");
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(),
				"-storepass", "secret", "-keypass", "secret", "-alias", "server", "-keyalg", "RSA", "-validity", "2"));
		// These extra keytool arguments, such as -dname and -ext, decide which host names the
		// certificate covers.
		command.addAll(Arrays.asList(names));
		// keytool must exit with 0, or the keystore loaded next would be missing.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// With no trust managers given, the server presents only its own key and uses the defaults
		// for everything else.
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return "https://127.0.0.1:" + serve(server) + "/";
	}

	/**
	 * Arguments alternate entry name and UTF-8 text: zip("a.txt", "a") gives one entry a.txt
	 * holding "a". An odd count throws at the last name.
	 */
	static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static String md5(byte[] data) throws Exception {
		// Signum 1 reads the digest as a positive number, and %032x restores leading zero digits,
		// giving 32 lowercase hex characters.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** A served zip and its file entry in an update item. */
	JSONObject file(String baseUrl, String name, byte[] zip) throws Exception {
		served.put(name, zip);
		return new JSONObject().put("url", baseUrl + name).put("md5", md5(zip));
	}

	/**
	 * role_id is "role" plus the version, so version "1.2" gives "role1.2", the value
	 * onSuccess(version, resId) is expected to report.
	 */
	static JSONObject item(String version, JSONObject file, String... removeFiles) throws Exception {
		return new JSONObject().put("version", version).put("role_id", "role" + version)
				.put("files", new JSONArray().put(file)).put("remove_files", new JSONArray(Arrays.asList(removeFiles)));
	}

	/**
	 * Records callbacks in order in synchronized lists, because they may arrive off the test
	 * thread; onFail or the no-argument onSuccess releases the latch.
	 */
	static class Recorder extends HttpAppUpdatingManager.HttpUpdateCallBack {
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());
		final List<Integer> percentages = Collections.synchronizedList(new ArrayList<>());
		final CountDownLatch ended = new CountDownLatch(1);

		@Override
		public void onFail(String errType, Exception e) {
			calls.add("onFail " + errType + " " + e);
			ended.countDown();
		}

		@Override
		public void onSuccess(String version, String resId) {
			calls.add("onSuccess " + version + " " + resId);
		}

		@Override
		public void onSuccess() {
			calls.add("onSuccess");
			ended.countDown();
		}

		@Override
		public void onProgress(int totalSize, int readSize, int remainingSize, int percentage) {
			// Only a call with total 100, remaining 0 and percentage 100 goes into calls, whatever
			// its readSize; every other call only adds its percentage.
			if (percentage == 100 && remainingSize == 0 && totalSize == 100) {
				calls.add("onProgress 100 100 0 100");
			} else {
				percentages.add(percentage);
			}
		}
	}

	Recorder update(String serverName, JSONObject... items) throws Exception {
		Recorder recorder = new Recorder();
		// The constructor alone starts the update; root gets a trailing slash so paths join
		// correctly.
		new HttpAppUpdatingManager(items, root.getPath() + "/", serverName, recorder, activity);
		// Fails the test when neither ending callback arrives within 30 seconds.
		assertTrue("the update ended", recorder.ended.await(30, TimeUnit.SECONDS));
		return recorder;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * One failure whose exception is null, so it reads "null".
	 */
	static final List<String> FAILED = Arrays.asList("onFail UPDATE_RESOURCE_ERROR null");

	@Test
	public void updateAppliesEachVersionInOrder() throws Exception {
		File old = new File(root, "old.html");
		File oldEnc = new File(root, "old.html.enc");
		// v2 lists only old.html for removal, yet the test expects old.html.enc to go as well.
		assertTrue(old.createNewFile() && oldEnc.createNewFile());
		byte[] first = zip("index.html", "one"), second = zip("js/app.js", "two");
		JSONObject v1 = item("1.1", file(base, "v1.zip", first)).put("total_file_size", first.length);
		JSONObject v2 = item("1.2", file(base, "v2.zip", second), old.getPath()).put("total_file_size", second.length);

		Recorder recorder = update("http", v1, v2);

		// Only the last version's onSuccess(version, resId) is reported, then the final progress,
		// then the no-argument onSuccess.
		assertEquals(Arrays.asList("onSuccess 1.2 role1.2", "onProgress 100 100 0 100", "onSuccess"), recorder.calls);
		assertEquals("one", read(new File(root, "index.html")));
		assertEquals("two", read(new File(root, "js/app.js")));
		assertFalse(old.exists() || oldEnc.exists());
		// Only the extracted content may remain in root, with no downloaded zip or leftover file.
		assertEquals(Arrays.asList("index.html", "js"), sorted(root.list()));
		List<Integer> percentages = new ArrayList<>(recorder.percentages);
		assertEquals(100, (int) percentages.get(percentages.size() - 1));
		// Percentages may never go down across both packages.
		for (int i = 1; i < percentages.size(); i++) {
			assertTrue(percentages.toString(), percentages.get(i - 1) <= percentages.get(i));
		}
	}

	static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void updateFailsOnceOnBadMd5EscapingEntryOrNoServerUnlessMd5ValidationIsOff() throws Exception {
		byte[] good = zip("a.txt", "a");
		// Serves the right bytes but claims another digest.
		JSONObject wrongMd5 = file(base, "a.zip", good).put("md5", "0123456789abcdef0123456789abcdef");
		assertEquals(FAILED, update("http", item("1", wrongMd5).put("total_file_size", good.length)).calls);
		// A failed package must leave nothing extracted.
		assertFalse(new File(root, "a.txt").exists());

		// An entry named "../escape.txt" would land beside root, so the update must fail without
		// writing it.
		assertEquals(FAILED, update("http", item("1", file(base, "evil.zip", zip("../escape.txt", "x")))).calls);
		assertFalse(new File(root.getParentFile(), "escape.txt").exists());

		// a stored entry whose data no longer matches its CRC (the package's md5 is right)
		byte[] data = "stored".getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry("stored.txt");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(entry);
			out.write(data);
		}
		byte[] corrupt = bytes.toByteArray();
		// ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset. Searching from 40
		// passes the entry name in the local header, so the first match is the stored data. The
		// md5 is taken afterwards from the altered bytes, so only the CRC fails.
		corrupt[new String(corrupt, StandardCharsets.ISO_8859_1).indexOf("stored", 40)] = 'S';
		assertEquals(FAILED, update("http", item("1", file(base, "crc.zip", corrupt))).calls);

		int closedPort;
		// Binding and then closing a socket yields a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		JSONObject unreachable = new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/a.zip").put("md5", md5(good));
		assertEquals(FAILED, update("http", item("1", unreachable)).calls);

		// with no total_file_size, progress counts against the Content-Length afresh: 100 at most
		CommonLibHandler.getInstance().setMd5Validation(false);
		// The same wrong-digest package that failed above now succeeds.
		Recorder recorder = update("http", item("2", wrongMd5));
		assertEquals("onSuccess", last(recorder));
		assertEquals(100, (int) Collections.max(recorder.percentages));
		assertEquals("a", read(new File(root, "a.txt")));
	}

	static String last(Recorder recorder) {
		return recorder.calls.get(recorder.calls.size() - 1);
	}

	@Test
	public void httpsAcceptsSelfSignedOnlyWhenSetAndOtherNamesOnlyForTheOpenSslHost() throws Exception {
		CommonLibHandler handler = CommonLibHandler.getInstance();
		// Kept so the test can check afterwards that the update did not replace the global
		// default.
		SSLSocketFactory appDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
		byte[] zip = zip("s.txt", "s");
		String forIp = httpsBase("-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1"), forOther = httpsBase("-dname", "CN=other");

		// A self-signed certificate is rejected while the flag is off.
		assertEquals(FAILED, update("https", item("1", file(forIp, "s1.zip", zip))).calls);
		handler.g_bIsSelfCertificated = true;
		assertEquals("onSuccess", last(update("https", item("2", file(forIp, "s2.zip", zip)))));

		// Trusting self-signed certificates does not accept a certificate issued for another name.
		assertEquals(FAILED, update("https", item("3", file(forOther, "s3.zip", zip))).calls);
		handler.setOpenSSLHostName("127.0.0.1");
		assertEquals("onSuccess", last(update("https", item("4", file(forOther, "s4.zip", zip)))));
		assertSame("the app's other connections keep their trust", appDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void successfulUpdateClearsCachesOnlyWhenTheStoredSettingIsTrue() throws Exception {
		File cached = new File(activity.getCacheDir(), "page.cache");
		assertTrue(cached.createNewFile());
		ShadowWebView webView = shadowOf(activity.getWebView());

		update("http", item("1", file(base, "c1.zip", zip("c.txt", "1"))));
		// Waiting and then running the main looper gives any posted clearing a chance to happen
		// before the test asserts that none did.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cached.exists());
		assertFalse(webView.wasClearCacheCalled() || webView.wasClearFormDataCalled());

		// The setting is stored as the string "true".
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KEY_RESOURCE_UPDATE_CACHE_CLEAR", "true").commit();
		update("http", item("2", file(base, "c2.zip", zip("c.txt", "2"))));
		// Clearing shows up only after the main looper runs, so the loop idles it every 20 ms for
		// at most 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !webView.wasClearFormDataCalled(); Thread.sleep(20)) {
			assertTrue("the web view's form data was cleared", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cached.exists());
		// The disk cache must be cleared, including files, and the file in the cache directory
		// must be gone.
		assertTrue(webView.wasClearCacheCalled() && webView.didClearCacheIncludeDiskFiles());
	}

	/** An app's own network manager: it alone can fetch app:// urls. */
	public static class AppNetworkManager {
		private final byte[] zip;

		public AppNetworkManager(byte[] zip) {
			this.zip = zip;
		}

		public void extendResourceFileDownload(String url, File downFile, HttpAppUpdatingManager.DownloadResourcesThread thread) throws Exception {
			assertEquals("app://m.zip", url);
			Files.write(downFile.toPath(), zip);
			thread.downloadFinish();
		}
	}

	@Test
	public void updateDownloadsThroughTheAppsNetworkManagerWhenTheServerHasOne() throws Exception {
		byte[] zip = zip("m.txt", "m");
		HashMap<String, Object> settings = new HashMap<>();
		// Stored under the key that CommonLibHandler.getNetworkManager looks up.
		settings.put("network_manager", new AppNetworkManager(zip));
		CommonLibHandler.getInstance().netConnInfos.put("managed", settings);
		// An empty settings map makes getNetworkManager return a plain Object, so this server's
		// package is fetched over HTTP.
		CommonLibHandler.getInstance().netConnInfos.put("plain", new HashMap<String, Object>());

		Recorder recorder = update("managed", item("1", new JSONObject().put("url", "app://m.zip").put("md5", md5(zip))));
		assertEquals(Arrays.asList("onSuccess 1 role1", "onProgress 100 100 0 100", "onSuccess"), recorder.calls);
		// Only the package's entry may be left in root.
		assertEquals(Arrays.asList("m.txt"), sorted(root.list()));

		assertEquals("onSuccess", last(update("plain", item("2", file(base, "p.zip", zip("p.txt", "p"))))));
	}
}
