/*
 * Robolectric tests that run ReceiveTask against a stub TransferServer on TransferTask's endpoint.
 * Each test receives into a fresh temporary folder and checks the reported states, file contents,
 * names and times. The last test calls each protocol's upload directly.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.android.sendanywhere.sdk.ReceiveTask;
import com.lanlazo.paprika.transfer.protocol.LocalHttpTransfer;
import com.lanlazo.paprika.transfer.protocol.OkHttpTransfer;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.TransferServer;
import stubs.TransferServer.SharedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TransferServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// The stub gets the same endpoint that TransferTask.run reads, so the task under test
		// needs no extra setup.
		server = new TransferServer(new URL(TransferTask.API_ENDPOINT));
		dir = Files.createTempDirectory("received").toFile();
		Device.registerFreeSpace(dir);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Receives a key into dir and gives back every status it reported, as "state/detail".
	private List<String> receive(String key) throws InterruptedException {
		final List<String> statuses = new ArrayList<>();
		final CountDownLatch finished = new CountDownLatch(1);
		new ReceiveTask(context, key, dir) {
			@Override
			protected void onNotify(int status, int detail, Object obj) {
				// PREPARING must carry the FileState array that run passes along with the file
				// list.
				if (status == 10)
					assertTrue(obj instanceof TransferTask.FileState[]);
				// TRANSFERRING reports are left out, so the expected lists hold only states whose
				// number does not depend on how progress is split up.
				if (status != 100)
					statuses.add(status + "/" + detail);
				// FINISHED is always the last state run sends, so it releases the wait; the latch
				// also makes the list filled on the task's thread visible here.
				if (status == 1)
					finished.countDown();
			}
		}.start();
		// Fails instead of hanging when no FINISHED arrives within 30 seconds.
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		return statuses;
	}

	private static SharedFile shared(String name, String text, long time) {
		return new SharedFile(name, text.getBytes(StandardCharsets.UTF_8), time);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void receivesEveryFileOfAKeyThroughTheRelay() throws Exception {
		Files.write(new File(dir, "a.txt").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
		// false asks for the relay rather than passive mode. Two entries share the name b.txt, and
		// a.txt already exists in dir, so each clash is expected to gain (1) before the extension
		// while the existing a.txt keeps its text.
		String key = server.share(false, shared("a.txt", "first", 1500000000000L), shared("b.txt", "second", 1600000000000L), shared("b.txt", "third", 1700000000000L));

		// Exactly one PREPARING (10/2574, 10 << 8 | 14) and then FINISHED_SUCCESS (1/257), with no
		// ERROR in between.
		assertEquals(Arrays.asList("10/2574", "1/257"), receive(key));
		assertEquals("mine", read("a.txt"));
		assertEquals("first", read("a(1).txt"));
		assertEquals("second", read("b.txt"));
		assertEquals("third", read("b(1).txt"));
		// Shared times given in milliseconds come back as each file's lastModified.
		assertEquals(1500000000000L, new File(dir, "a(1).txt").lastModified());
		assertEquals(1700000000000L, new File(dir, "b(1).txt").lastModified());
		// Four files and no .tmp left over, so temp files are renamed once they are complete.
		assertEquals(4, dir.list().length);
		assertEquals("finish", server.getState(key));
	}

	@Test
	public void receivesInPassiveModeWhenTheSenderPutsToTheDevice() throws Exception {
		// true asks for passive mode, which run serves through LocalHttpTransfer.
		String key = server.share(true, shared("a.txt", "first", 1500000000000L), shared("b.txt", "second", 1600000000000L));

		assertEquals(Arrays.asList("10/2574", "1/257"), receive(key));
		assertEquals("first", read("a.txt"));
		assertEquals("second", read("b.txt"));
		assertEquals(1600000000000L, new File(dir, "b.txt").lastModified());
	}

	@Test
	public void continuesATempFileFromWhereItStopped() throws Exception {
		// A three-byte temp file makes the receiver fetch only the rest, so the result is XYZ
		// followed by the server's def, and the server's first three bytes are never used.
		Files.write(new File(dir, "a.txt.tmp").toPath(), "XYZ".getBytes(StandardCharsets.UTF_8));
		String key = server.share(false, shared("a.txt", "abcdef", 1500000000000L));

		assertEquals(Arrays.asList("10/2574", "1/257"), receive(key));
		assertEquals("XYZdef", read("a.txt"));
	}

	@Test
	public void endsInTheErrorOfWhatWentWrong() throws Exception {
		// An unknown key gives 2/532 and a name that climbs out of dir gives 2/533; each is
		// followed by FINISHED_ERROR, 1/259.
		assertEquals(Arrays.asList("2/532", "1/259"), receive("424242"));
		assertEquals(Arrays.asList("2/533", "1/259"), receive(server.share(false, shared("../up.txt", "x", 0))));
		// Nothing named up.txt may be written into dir's parent.
		assertEquals(0, dir.getParentFile().listFiles((d, name) -> name.equals("up.txt")).length);
		String key = server.share(false, shared("a.txt", "x", 0));
		server.stop();
		// With the server stopped, the run ends as ERROR_SERVER_NETWORK, 2/553.
		assertEquals(Arrays.asList("2/553", "1/259"), receive(key));
		// Starts a new server so that tearDown has one to stop.
		server = new TransferServer(new URL(TransferTask.API_ENDPOINT));
	}

	@Test
	public void sendsFromAnOffsetOverEitherProtocol() throws Exception {
		File file = new File(dir, "up.txt");
		Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
		file.setLastModified(1500000000000L);
		SharedFile relayed = shared("up.txt", "0123", 0);
		String key = server.share(false, relayed);

		// The relay already holds 0123, so uploading from offset 4 sends only 456789 to the key's
		// file 0, and the stub ends up with all ten bytes and the file's time.
		new OkHttpTransfer().upload(context, Uri.fromFile(file), 4, new URL(TransferTask.API_ENDPOINT.replace("/api/", "/file/" + key + "/0")));
		assertEquals("0123456789", new String(relayed.getData(), StandardCharsets.UTF_8));
		assertEquals(1500000000000L, relayed.getTime());

		// Takes a free port the same way LocalSource does, by binding port 0 and closing the
		// socket.
		ServerSocket free = new ServerSocket(0);
		final URL url = new URL("http://127.0.0.1:" + free.getLocalPort() + "/file/1");
		free.close();
		// This upload serves the file from this device and is joined at the end, so it runs on its
		// own thread.
		Thread serving = new Thread(() -> new LocalHttpTransfer().upload(context, Uri.fromFile(file), 0, url));
		serving.start();
		HttpURLConnection conn = null;
		// Retries every 50 ms, up to 200 times (about 10 seconds), until the serving side accepts
		// connections.
		for (int attempt = 0; conn == null; attempt++) {
			try {
				conn = (HttpURLConnection) url.openConnection();
				// Asks for the bytes from offset 6 on, so the reply must be 206 with bytes 6-9 of
				// 10 and the file's time as Last-Modified.
				conn.setRequestProperty("Range", "bytes=6-");
				conn.getResponseCode();
			} catch (ConnectException e) {
				assertTrue(attempt < 200);
				conn = null;
				Thread.sleep(50);
			}
		}
		assertEquals(206, conn.getResponseCode());
		assertEquals("bytes 6-9/10", conn.getHeaderField("Content-Range"));
		assertEquals(1500000000000L, conn.getLastModified());
		assertEquals("6789", new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		// Waits up to ten seconds for the serving thread to end.
		serving.join(10000);
	}
}
