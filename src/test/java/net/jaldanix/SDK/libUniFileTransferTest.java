/*
 * Robolectric tests for libUniFileTransfer, the app's Application class, which the test casts from
 * RuntimeEnvironment. The hermes.server.root and hermes.printer.root properties point the SDK at
 * temporary folders that serve as the server's file tree and its printers, and a third folder is
 * the local path. The SDK reports through one CallBackEvent that records each callback as a string
 * in events, so tests compare those lists. Each test starts from InitSDK, the callback, a local
 * path and the server root, and ends with ClearSDK; a result of 0 means success.
 */
package net.jaldanix.SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class libUniFileTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private libUniFileTransfer sdk;
	private File server, local, printers;
	/**
	 * Entries are directory, printers, or an operation name followed by two counts joined by a
	 * slash.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Runs inside each progress report so a test can act in the middle of a transfer; by default
	 * it does nothing.
	 */
	private Runnable onReport = () -> { };

	@Before
	public void setUp() throws IOException {
		server = tmp.newFolder("server");
		local = tmp.newFolder("local");
		printers = tmp.newFolder("printers");
		// The roots are set before InitSDK so they are in place for every call that follows.
		System.setProperty("hermes.server.root", server.getPath());
		System.setProperty("hermes.printer.root", printers.getPath());

		sdk = (libUniFileTransfer) RuntimeEnvironment.getApplication();
		sdk.InitSDK();
		sdk.SetCallBack(new CallBackEvent() {
			public void OnParserServerDirectory() {
				events.add("directory");
			}

			// Judging by the expected events, the first count received is the number of items done
			// so far and the second is the total, while szSrcFile carries the operation name. For
			// example, UploadFiles 1/3 is the first of three files.
			public void OnProcessReport(String szSrcFile, int nTotalSize, int nCurrOffset) {
				events.add(szSrcFile + " " + nTotalSize + "/" + nCurrOffset);
				onReport.run();
			}

			public void OnQueryPrinters() {
				events.add("printers");
			}
		});
		sdk.SetLocalPath(local.getPath());
		// A lone backslash is the server root, and server paths use backslashes as separators.
		sdk.SetServerPath("\\");
	}

	@After
	public void tearDown() {
		sdk.ClearSDK();
	}

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void deviceStorage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// StatFs for external storage reports 1000 blocks, of which freeBlocks are free and
		// available, so 0 leaves no room for a download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, freeBlocks, freeBlocks);
	}

	@Test
	public void loginHermesThroughTheProxyAndClearSdkStopsIt() throws IOException {
		// Expected codes: 0 with every field set, 2 when the device password is empty, and 3 when
		// the account password or the directory server name is empty.
		assertEquals(0, sdk.LoginHermes("dirsvr.example", "bob", "secret", 8200, "sr", "devicepw", "dr", "Camera1", "0"));
		assertEquals(2, sdk.LoginHermes("dirsvr.example", "bob", "secret", 8200, "sr", "", "dr", "Camera1", "0"));
		assertEquals(3, sdk.LoginHermes("dirsvr.example", "bob", "", 8200, "sr", "devicepw", "dr", "Camera1", "0"));
		assertEquals(3, sdk.LoginHermes("", "bob", "secret", 8200, "sr", "devicepw", "dr", "Camera1", "0"));

		// After ClearSDK nothing may listen on port 6016. ClearSDK runs again in tearDown, so a
		// second call must also succeed.
		sdk.ClearSDK();
		try (Socket socket = new Socket("127.0.0.1", 6016)) {
			fail("the proxy still listens");
		} catch (ConnectException expected) {
		}
	}

	/** Answers one login on the proxy's port with the given packets, a moment apart. */
	private static void proxyAnswers(String... packets) throws IOException {
		// Takes one connection on loopback port 6016 and closes the listener as soon as it is
		// accepted, so each LoginProxy that expects an answer needs its own call. The request is
		// read once into a 4096-byte buffer before any answer is sent.
		ServerSocket proxy = new ServerSocket(6016, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket login = proxy.accept()) {
				proxy.close();
				login.getInputStream().read(new byte[0x1000]);
				for (String packet : packets) {
					login.getOutputStream().write(packet.getBytes(StandardCharsets.UTF_8));
					// The pause makes the answer arrive in pieces, so a login succeeds only if the
					// reader joins them.
					Thread.sleep(200);
				}
			} catch (IOException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}).start();
	}

	@Test
	public void proxyLoginFailsWithoutAStepAndReadsAnAnswerInPackets() throws IOException {
		HMLoginThread login = new HMLoginThread();
		// With nothing answering on the port, LoginProxy returns -1.
		assertEquals(-1, login.LoginProxy("dirsvr.example", "Camera1", "devicepw", "0"));

		proxyAnswers("<UniMSG><CmdType>4</CmdType>", "<Step>100</Step></UniMSG>");
		assertEquals(0, login.LoginProxy("dirsvr.example", "Camera1", "devicepw", "0"));

		// An empty Step fails just like no answer, while Step 100 counts as success.
		proxyAnswers("<UniMSG><CmdType>4</CmdType><Step></Step></UniMSG>");
		assertEquals(-1, login.LoginProxy("dirsvr.example", "Camera1", "devicepw", "0"));
	}

	@Test
	public void loginIpAndEncodeMd5() {
		assertEquals(0, sdk.LoginIP("127.0.0.1", 6001, "bob", "secret"));
		assertNotEquals(0, sdk.LoginIP("127.0.0.1", 6001, "bob", ""));
		// The expected digest is 32 lowercase hex digits.
		assertEquals("5f933566e6a228758725650790720349", sdk.EncodeMD5("password"));
	}

	@Test
	public void queryServerDirectoryListsFoldersAndFiles() throws IOException {
		new File(server, "Docs/Music").mkdirs();
		new File(server, "Photos").mkdirs();
		write(new File(server, "Docs/a.txt"), "abc");
		write(new File(server, "Docs/b.txt"), "hello");
		sdk.SetServerPath("\\Docs");

		assertEquals(0, sdk.QueryServerDirectory());

		assertEquals(Collections.singletonList("directory"), events);
		assertEquals("\\Docs", sdk.m_szABSServerPath);
		// Only subfolders go into m_lstFolders. Files go into m_lstFiles as JFileInfo in name
		// order, with the byte length as a decimal string, so abc gives 3.
		assertEquals(Arrays.asList("Music"), sdk.m_lstFolders);
		assertEquals(2, sdk.m_lstFiles.size());
		assertEquals("a.txt", sdk.m_lstFiles.get(0).m_szFilePath);
		assertEquals("3", sdk.m_lstFiles.get(0).m_szFileLength);
		assertEquals("b.txt", sdk.m_lstFiles.get(1).m_szFilePath);
		assertEquals("5", sdk.m_lstFiles.get(1).m_szFileLength);
	}

	@Test
	public void uploadFilesOfAFolderAndAFile() throws IOException {
		File folder = new File(local, "up");
		write(new File(folder, "a.txt"), "first");
		write(new File(folder, "sub/deeper/b.txt"), "second");
		write(new File(folder, "empty.txt"), "");
		File single = write(new File(local, "single.txt"), "third");

		// A folder is copied under its own name with its whole subtree, and a lone file goes
		// straight to the server root. The empty file is skipped, so the progress total is 3, not
		// 4.
		assertEquals(0, sdk.UploadFiles(Arrays.asList(folder, single)));

		assertEquals("first", read(new File(server, "up/a.txt")));
		assertEquals("second", read(new File(server, "up/sub/deeper/b.txt")));
		assertEquals("third", read(new File(server, "single.txt")));
		assertFalse(new File(server, "up/empty.txt").exists());
		assertEquals(Arrays.asList("UploadFiles 1/3", "UploadFiles 2/3", "UploadFiles 3/3"), events);
	}

	@Test
	public void uploadLargerThanTheServersFreeRoomSendsNothing() throws IOException {
		File huge = new File(local, "huge.bin");
		try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
			file.setLength(8L << 40); // sparse: 8 TiB, more than any disk here holds
		}
		write(new File(local, "small.txt"), "x");

		// The result is -2 and nothing is copied, not even the small file listed first, so the
		// size check covers the whole list before any copy.
		assertEquals(-2, sdk.UploadFiles(Arrays.asList(new File(local, "small.txt"), huge)));

		assertEquals(0, server.list().length);
		assertTrue(events.isEmpty());
	}

	@Test
	public void stopFileTransferDuringAnUploadStopsIt() throws IOException {
		File folder = new File(local, "up");
		write(new File(folder, "a.txt"), "first");
		write(new File(folder, "b.txt"), "second");
		onReport = () -> sdk.StopFileTransfer();

		// Stopping inside the first report leaves one event and one copied file, so a stop takes
		// effect between files.
		assertNotEquals(0, sdk.UploadFiles(Collections.singletonList(folder)));

		assertEquals(1, events.size());
		assertEquals(1, new File(server, "up").list().length);
	}

	@Test
	public void downloadServerFilesOfAFileAndAFolder() throws IOException {
		write(new File(server, "Docs/a.txt"), "first");
		write(new File(server, "Docs/Music/b.txt"), "second");
		write(new File(server, "Docs/Music/Live/c.txt"), "third");
		new File(server, "Docs/Music/Empty").mkdirs();
		sdk.SetServerPath("\\Docs");
		deviceStorage(1000);

		// A folder comes down with its whole tree, including the empty subfolder. Each of the
		// three files gives one progress event.
		assertEquals(0, sdk.DownloadServerFiles(Arrays.asList("a.txt"), Arrays.asList("Music")));

		assertEquals("first", read(new File(local, "a.txt")));
		assertEquals("second", read(new File(local, "Music/b.txt")));
		assertEquals("third", read(new File(local, "Music/Live/c.txt")));
		assertTrue(new File(local, "Music/Empty").isDirectory());
		assertEquals(3, events.size());
	}

	@Test
	public void downloadFailsWithoutRoomOnTheDeviceOrAMissingFile() throws IOException {
		write(new File(server, "a.txt"), "first");
		deviceStorage(0);
		// No free blocks gives -3.
		assertEquals(-3, sdk.DownloadServerFiles(Arrays.asList("a.txt"), new ArrayList<String>()));

		deviceStorage(1000);
		// A missing name gives -1, the existing file listed before it isn't copied either, and no
		// progress is reported.
		assertEquals(-1, sdk.DownloadServerFiles(Arrays.asList("a.txt", "gone.txt"), new ArrayList<String>()));
		assertFalse(new File(local, "a.txt").exists());
		assertTrue(events.isEmpty());
	}

	@Test
	public void namesWithAnAmpersandAreUploadedDownloadedAndDeleted() throws IOException {
		// Names containing an ampersand are expected to survive upload, download into another
		// local path, and delete unchanged.
		write(new File(local, "Tom & Jerry/Q & A.txt"), "cat and mouse");
		assertEquals(0, sdk.UploadFiles(Collections.singletonList(new File(local, "Tom & Jerry"))));
		assertEquals("cat and mouse", read(new File(server, "Tom & Jerry/Q & A.txt")));

		File copy = tmp.newFolder("copy");
		sdk.SetLocalPath(copy.getPath());
		deviceStorage(1000);
		assertEquals(0, sdk.DownloadServerFiles(new ArrayList<String>(), Arrays.asList("Tom & Jerry")));
		assertEquals("cat and mouse", read(new File(copy, "Tom & Jerry/Q & A.txt")));

		// Deleting the file leaves its folder in place, now empty.
		assertEquals(0, sdk.DeleteServerFiles(Arrays.asList("Tom & Jerry\\Q & A.txt"), new ArrayList<String>()));
		assertEquals(0, new File(server, "Tom & Jerry").list().length);
	}

	@Test
	public void deleteServerFilesOfAFileAndAFolder() throws IOException {
		write(new File(server, "a.txt"), "first");
		write(new File(server, "Music/Live/b.txt"), "second");
		write(new File(server, "keep.txt"), "kept");

		assertEquals(0, sdk.DeleteServerFiles(Arrays.asList("a.txt"), Arrays.asList("Music")));

		assertArrayEquals(new String[] { "keep.txt" }, server.list());
		// Deleting a file that is already gone returns nonzero.
		assertNotEquals(0, sdk.DeleteServerFiles(Arrays.asList("a.txt"), new ArrayList<String>()));
	}

	@Test
	public void deleteLocalFilesAndDeleteDirectory() throws IOException {
		File folder = new File(local, "photos");
		write(new File(folder, "2024/a.jpg"), "a");
		File file = write(new File(local, "b.txt"), "b");
		File other = new File(local, "other");
		write(new File(other, "sub/c.txt"), "c");

		// DeleteLocalFiles accepts folders and files alike and removes folders together with their
		// contents.
		sdk.DeleteLocalFiles(Arrays.asList(folder, file));
		assertTrue(libUniFileTransfer.deleteDirectory(other));

		assertEquals(0, local.list().length);
	}

	@Test
	public void getPrintersAndPrintFiles() throws IOException {
		new File(printers, "Laser").mkdirs();
		new File(printers, "Photo").mkdirs();
		File a = write(new File(local, "a.txt"), "first");
		File b = write(new File(local, "b.txt"), "second");

		sdk.GetPrinters();
		// m_lstPrinter receives the printer root's subfolders in name order, and one printers
		// event fires.
		assertEquals(Arrays.asList("Laser", "Photo"), sdk.m_lstPrinter);
		assertEquals(Collections.singletonList("printers"), events);

		events.clear();
		// Each file is copied into the printer's folder, with one progress event per file.
		assertEquals(0, sdk.PrintFiles(Arrays.asList(a, b), "Laser"));
		assertEquals("first", read(new File(printers, "Laser/a.txt")));
		assertEquals("second", read(new File(printers, "Laser/b.txt")));
		assertEquals(Arrays.asList("PrintFiles 1/2", "PrintFiles 2/2"), events);

		events.clear();
		// An unknown printer fails before any file is reported.
		assertNotEquals(0, sdk.PrintFiles(Arrays.asList(a, b), "Unknown"));
		assertTrue(events.isEmpty());
	}
}
