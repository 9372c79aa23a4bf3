// Does the applet host's part (there is no applet host on current JDKs):
// hands UploadFilesApplet its parameters, calls init() and start() and shows it.
// Usage: java AppletViewer host=localhost user=ftpuser path=/home/ftpuser/upload
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletViewer {

	public static void main(String[] args) {
		Map<String, String> params = new HashMap<String, String>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (i > 0)
				params.put(arg.substring(0, i), arg.substring(i + 1));
		}
		UploadFilesApplet applet = new UploadFilesApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("UploadFilesApplet");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(applet);
			frame.setSize(420, 320);
			applet.init();
			applet.start();
			frame.setVisible(true);
		});
	}
}
