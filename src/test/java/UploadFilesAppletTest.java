/*
 * Drives UploadFilesApplet end to end through its own Swing controls, against an embedded Apache
 * FtpServer that serves a temporary home directory. The server starts once for the whole class.
 * Each test builds a fresh applet in its own frame with startApplet, picks files with addFiles and
 * starts the transfer with upload. It then checks the list model, the progress bar texts and the
 * bytes that reached the server's upload folder. All widget access runs on the Swing event thread,
 * and the frames a test opens are disposed after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the applet as its host would, against an FTP server on port 21 of localhost. */
public class UploadFilesAppletTest {

	/**
	 * Shared by every test; started in startServer and stopped in stopServer.
	 */
	private static FtpServer server;
	/**
	 * Server-side folder the tests compare uploaded bytes against; the applet's "/upload" path
	 * reaches it because FTP paths resolve inside the user's home.
	 */
	private static File upload;

	/**
	 * Gives each test a fresh local folder for its source files, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Frames opened in the current test, so closeFrames can dispose them; JUnit makes a new
	 * instance per test, so this starts empty each time.
	 */
	private final List<JFrame> frames = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		upload = new File(home, "upload");
		upload.mkdir();
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Without write permission the server refuses stores, and no upload could succeed.
		user.setAuthorities(List.of(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		ListenerFactory listener = new ListenerFactory();
		// startApplet passes only host, user and path, with no port, so the server listens on the
		// standard FTP port.
		listener.setPort(21);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeFrames() throws Exception {
		// Disposing on the event thread keeps Swing calls off the test thread, and invokeAndWait
		// ensures every frame is gone before the next test.
		SwingUtilities.invokeAndWait(() -> frames.forEach(JFrame::dispose));
	}

	/**
	 * A null host is stored as is, so getParameter("host") returns null for the no-host case.
	 */
	private UploadFilesApplet startApplet(String host, String path) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("host", host);
		params.put("user", "tester");
		params.put("path", path);
		UploadFilesApplet applet = new UploadFilesApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// invokeAndWait returns only after init, start and showing have run, so callers can use
		// the controls at once.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("UploadFilesApplet");
			frames.add(frame);
			frame.add(applet);
			frame.setSize(420, 320);
			applet.init();
			applet.start();
			frame.setVisible(true);
		});
		return applet;
	}

	private File file(String name, int size) throws Exception {
		File f = tmp.newFile(name);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 7);
		Files.write(f.toPath(), data);
		return f;
	}

	/** Clicks "Add Files" and approves the given files in the applet's own chooser. */
	private void addFiles(UploadFilesApplet applet, File... files) throws Exception {
		// invokeLater rather than invokeAndWait, so the test thread is not blocked while the click
		// opens the chooser.
		SwingUtilities.invokeLater(applet.bAddFile::doClick);
		// Polls every 20 ms until the chooser is on screen, so the selection below reaches an open
		// dialog.
		while (!applet.fcChooser.isShowing())
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> {
			applet.fcChooser.setSelectedFiles(files);
			applet.fcChooser.approveSelection();
		});
		// An empty task that returns only after the event thread has finished handling the
		// approval, before the caller reads the list.
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static List<String> listed(UploadFilesApplet applet) {
		ListModel<?> model = applet.lFiles.getModel();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < model.getSize(); i++)
			names.add((String) model.getElementAt(i));
		return names;
	}

	private static void upload(UploadFilesApplet applet, String password) throws Exception {
		// Callers assert right after this returns, so they rely on the click finishing the
		// transfer or refusal within the click itself.
		SwingUtilities.invokeAndWait(() -> {
			applet.pfPassword.setText(password);
			applet.bUpload.doClick();
		});
	}

	@Test
	public void addFilesListsEachFileOnce() throws Exception {
		UploadFilesApplet applet = startApplet("localhost", "/upload");
		File a = file("a.txt", 10), b = file("b.txt", 20);
		addFiles(applet, a, b);
		assertEquals(List.of("a.txt", "b.txt"), listed(applet));
		addFiles(applet, a);
		// Adding a.txt a second time must not list it twice.
		assertEquals(List.of("a.txt", "b.txt"), listed(applet));
	}

	@Test
	public void removeFileTakesOutOnlyTheSelectedEntry() throws Exception {
		UploadFilesApplet applet = startApplet("localhost", "/upload");
		addFiles(applet, file("a.txt", 10), file("b.txt", 20));
		// With nothing selected, the click removes nothing.
		SwingUtilities.invokeAndWait(applet.bRemoveFile::doClick);
		assertEquals(List.of("a.txt", "b.txt"), listed(applet));
		SwingUtilities.invokeAndWait(() -> {
			applet.lFiles.setSelectedIndex(0);
			applet.bRemoveFile.doClick();
		});
		assertEquals(List.of("b.txt"), listed(applet));
	}

	@Test
	public void uploadPutsEachFileIntoPath() throws Exception {
		UploadFilesApplet applet = startApplet("localhost", "/upload");
		File a = file("first.bin", 3000), b = file("second.bin", 5000);
		addFiles(applet, a, b);
		upload(applet, "secret");
		for (File f : new File[] { a, b })
			assertArrayEquals(Files.readAllBytes(f.toPath()),
					Files.readAllBytes(new File(upload, f.getName()).toPath()));
		assertEquals(List.of(), listed(applet));
		// 3000 + 5000 = 8000 bytes in total, which the full bar must show as "7/7 kB".
		assertEquals("7/7 kB", applet.pbTotal.getString());
		assertEquals(applet.pbTotal.getMaximum(), applet.pbTotal.getValue());
	}

	@Test
	public void refusalsKeepTheFilesListed() throws Exception {
		UploadFilesApplet badPassword = startApplet("localhost", "/upload");
		addFiles(badPassword, file("pw.txt", 10));
		upload(badPassword, "wrong");
		assertEquals(Color.pink, badPassword.pfPassword.getBackground());
		assertEquals("Server does not recognize the password", badPassword.pbFile.getString());
		assertEquals(List.of("pw.txt"), listed(badPassword));

		UploadFilesApplet badPath = startApplet("localhost", "/missing");
		addFiles(badPath, file("path.txt", 10));
		SwingUtilities.invokeAndWait(() -> {
			badPath.pfPassword.setText("secret");
			// postActionEvent fires the field's action as pressing Enter would, so upload is also
			// started from the password field.
			badPath.pfPassword.postActionEvent();
		});
		assertEquals(Color.yellow, badPath.pfPassword.getBackground());
		assertEquals("The Path Parameter is incorrect", badPath.pbFile.getString());
		assertEquals(List.of("path.txt"), listed(badPath));

		UploadFilesApplet unreadable = startApplet("localhost", "/upload");
		File gone = file("gone.txt", 10);
		addFiles(unreadable, gone);
		// Deleting after listing makes the local read fail only at upload time.
		gone.delete();
		upload(unreadable, "secret");
		assertEquals("Cannot upload gone.txt", unreadable.pbFile.getString());
		assertEquals(List.of("gone.txt"), listed(unreadable));

		UploadFilesApplet noHost = startApplet(null, "/upload");
		addFiles(noHost, file("none.txt", 10));
		upload(noHost, "secret");
		assertEquals(List.of("none.txt"), listed(noHost));
		assertFalse(new File(upload, "none.txt").exists());
	}

	@Test
	public void parsePasvResponse() throws Exception {
		UploadFilesApplet applet = new UploadFilesApplet();
		assertArrayEquals(new int[] { 127, 0, 0, 1, 4, 210 },
				applet.ftpi_parse_PASV_response("227 Entering Passive Mode (127,0,0,1,4,210)."));
		assertThrows(Exception.class,
				() -> applet.ftpi_parse_PASV_response("227 Entering Passive Mode (127,0,x,1,4,210)"));
	}
}
