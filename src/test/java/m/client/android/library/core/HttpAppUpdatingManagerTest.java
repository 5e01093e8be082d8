package m.client.android.library.core;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HttpAppUpdatingManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Map<String, byte[]> served = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private MainActivity activity;
	private File root;
	private String base;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		root = tmp.newFolder("root");
		base = "http://127.0.0.1:" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)) + "/";
	}

	@After
	public void tearDown() {
		servers.forEach(s -> s.stop(0));
		CommonLibHandler.getInstance().setMd5Validation(true);
	}

	int serve(HttpServer server) {
		server.createContext("/", exchange -> {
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
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** A served zip and its file entry in an update item. */
	JSONObject file(String name, byte[] zip) throws Exception {
		served.put(name, zip);
		return new JSONObject().put("url", base + name).put("md5", md5(zip));
	}

	static JSONObject item(String version, JSONObject file, String... removeFiles) throws Exception {
		return new JSONObject().put("version", version).put("role_id", "role" + version)
				.put("files", new JSONArray().put(file)).put("remove_files", new JSONArray(Arrays.asList(removeFiles)));
	}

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
			if (percentage == 100 && remainingSize == 0 && totalSize == 100) {
				calls.add("onProgress 100 100 0 100");
			} else {
				percentages.add(percentage);
			}
		}
	}

	Recorder update(String serverName, JSONObject... items) throws Exception {
		Recorder recorder = new Recorder();
		new HttpAppUpdatingManager(items, root.getPath() + "/", serverName, recorder, activity);
		assertTrue("the update ended", recorder.ended.await(30, TimeUnit.SECONDS));
		return recorder;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static final List<String> FAILED = Arrays.asList("onFail UPDATE_RESOURCE_ERROR null");

	@Test
	public void updateAppliesEachVersionInOrder() throws Exception {
		File old = new File(root, "old.html");
		File oldEnc = new File(root, "old.html.enc");
		assertTrue(old.createNewFile() && oldEnc.createNewFile());
		byte[] first = zip("index.html", "one"), second = zip("js/app.js", "two");
		JSONObject v1 = item("1.1", file("v1.zip", first)).put("total_file_size", first.length);
		JSONObject v2 = item("1.2", file("v2.zip", second), old.getPath()).put("total_file_size", second.length);

		Recorder recorder = update("http", v1, v2);

		assertEquals(Arrays.asList("onSuccess 1.2 role1.2", "onProgress 100 100 0 100", "onSuccess"), recorder.calls);
		assertEquals("one", read(new File(root, "index.html")));
		assertEquals("two", read(new File(root, "js/app.js")));
		assertFalse(old.exists() || oldEnc.exists());
		assertEquals(Arrays.asList("index.html", "js"), sorted(root.list()));
		List<Integer> percentages = new ArrayList<>(recorder.percentages);
		assertEquals(100, (int) percentages.get(percentages.size() - 1));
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
		JSONObject wrongMd5 = file("a.zip", good).put("md5", "0123456789abcdef0123456789abcdef");
		assertEquals(FAILED, update("http", item("1", wrongMd5).put("total_file_size", good.length)).calls);
		assertFalse(new File(root, "a.txt").exists());

		assertEquals(FAILED, update("http", item("1", file("evil.zip", zip("../escape.txt", "x")))).calls);
		assertFalse(new File(root.getParentFile(), "escape.txt").exists());

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		JSONObject unreachable = new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/a.zip").put("md5", md5(good));
		assertEquals(FAILED, update("http", item("1", unreachable)).calls);

		// with no total_file_size, progress counts against the Content-Length afresh: 100 at most
		CommonLibHandler.getInstance().setMd5Validation(false);
		Recorder recorder = update("http", item("2", wrongMd5));
		assertEquals("onSuccess", recorder.calls.get(recorder.calls.size() - 1));
		assertEquals(100, (int) Collections.max(recorder.percentages));
		assertEquals("a", read(new File(root, "a.txt")));
	}
}
