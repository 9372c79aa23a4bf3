/*
 * Lets the user queue local files in a list and send them one by one to an FTP server, with host,
 * user and target directory taken from applet parameters and the password typed into the form.
 * Button clicks and Enter in the password field all arrive in actionPerformed. Adding and removing
 * edit alFiles, then updateList and updateSize rebuild the shown names and the byte total from it.
 * An upload logs in through ftpi_init_control_connection, which keeps the control socket, reader
 * and writer in fields, then calls ftpi_stor_file per file while updateProgressBar redraws both
 * bars from the shared size counters. start must set bParamsSet before an upload does anything.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class UploadFilesApplet extends JApplet
		implements ActionListener {

	protected boolean bFileComplete;
	protected boolean bParamsSet;
	protected JFileChooser fcChooser;
	/**
	 * Files queued for upload, kept in the same order as the names in lFiles, so a list index can
	 * be used directly as an index here.
	 */
	protected ArrayList alFiles;
	protected JButton bAddFile, bRemoveFile, bUpload;
	protected JList lFiles;
	protected Container contentPane;
	protected JProgressBar pbFile, pbTotal;
	protected JScrollPane spList;
	protected Label labProgress;
	/**
	 * Byte counters behind the bars: total of all queued files, bytes of files already finished in
	 * this upload, the current file's size and how many of its bytes have gone out.
	 */
	protected long lTotalSize, lTotalCompleteSize, lFileSize, lFileCompleteSize;
	protected String param_host, param_user, param_path;
	protected String password;
	protected JPasswordField pfPassword;
	/**
	 * Action command of the password field, so pressing Enter there starts an upload just as the
	 * Upload button does.
	 */
	private static String OK = "ok";
	protected Label labPassword;
	/**
	 * Background shown in the password field once the server accepts the login.
	 */
	protected Color pw_ok_color = new Color(120, 255, 120);

	public void init() {
		try {
			// A failure to set the system look and feel is ignored and the default one stays.
			UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		bParamsSet = false;

		labPassword = new Label("FTP Password:");
		labProgress = new Label("Progress:");

		pfPassword = new JPasswordField(10);
		pfPassword.setActionCommand(OK);
		pfPassword.addActionListener(this);
		fcChooser = new JFileChooser();
		fcChooser.setMultiSelectionEnabled(true);

		bAddFile = new JButton("Add Files");
		bAddFile.addActionListener(this);
		bRemoveFile = new JButton("Remove File");
		bRemoveFile.addActionListener(this);
		bUpload = new JButton("Upload Files");
		bUpload.addActionListener(this);

		pbFile = new JProgressBar();
		pbTotal = new JProgressBar();
		pbFile.setMinimum(0);
		// Both bars run from 0 to 10000, so a value carries hundredths of a percent;
		// updateProgressBar scales its fractions to this range.
		pbFile.setMaximum(10000);
		pbTotal.setMinimum(0);
		pbTotal.setMaximum(10000);
		bFileComplete = true;
		lFiles = new JList();
		spList = new JScrollPane(lFiles);
		alFiles = new ArrayList();
		lFileCompleteSize = 0;
		lFileSize = 0;
		lTotalSize = 0;
		lTotalCompleteSize = 0;

		contentPane = getContentPane();
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		contentPane.setLayout(gridBag);

		// One constraints object is reused for every component, so a field set here, such as
		// weighty or anchor, carries over to later components until changed. Buttons sit in column
		// 2, the list spans column 0 rows 1 to 3, the password takes rows 5 and 6, and the bars
		// span all three columns in rows 8 and 9.
		c.insets.left = 3;
		c.insets.right = 3;
		c.insets.top = 2;
		c.insets.bottom = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridx = 2;
		c.gridy = 1;
		gridBag.setConstraints(bAddFile, c);
		contentPane.add(bAddFile);

		c.weightx = 0.5;
		c.gridx = 2;
		c.gridy = 2;
		gridBag.setConstraints(bRemoveFile, c);
		contentPane.add(bRemoveFile);

		c.weightx = 3;
		c.weighty = 5;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 3;
		c.insets.top = 0;
		gridBag.setConstraints(spList, c);
		contentPane.add(spList);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.SOUTH;
		c.weightx = 1;
		c.weighty = 0.2;
		c.insets.top = 10;
		c.gridx = 0;
		c.gridy = 5;
		c.gridheight = 1;
		c.gridwidth = 2;
		gridBag.setConstraints(labPassword, c);
		contentPane.add(labPassword);

		c.insets.top = 2;
		c.gridx = 0;
		c.gridy = 6;
		c.gridheight = 1;
		c.gridwidth = 2;
		gridBag.setConstraints(pfPassword, c);
		contentPane.add(pfPassword);

		c.gridx = 2;
		c.gridy = 6;
		gridBag.setConstraints(bUpload, c);
		contentPane.add(bUpload);

		c.insets.top = 16;
		c.gridx = 0;
		c.gridy = 7;
		c.gridheight = 1;
		c.gridwidth = 2;
		gridBag.setConstraints(labProgress, c);
		contentPane.add(labProgress);

		c.gridx = 0;
		c.gridy = 8;
		c.gridheight = 1;
		c.gridwidth = 3;
		c.insets.top = 2;
		gridBag.setConstraints(pbFile, c);
		contentPane.add(pbFile);

		c.gridx = 0;
		c.gridy = 9;
		c.gridheight = 1;
		c.gridwidth = 3;
		c.insets.top = 3;
		gridBag.setConstraints(pbTotal, c);
		contentPane.add(pbTotal);

		// A missing parameter comes back as null, which start checks for.
		param_host = getParameter("host");
		param_user = getParameter("user");
		param_path = getParameter("path");
		pbFile.setStringPainted(true);
		pbTotal.setStringPainted(true);
	}

	public void start() {
		// All three parameters are needed; with any one missing, uploadFiles returns at once
		// without contacting the server.
		if ((param_host == null) || (param_user == null) || (param_path == null))
			bParamsSet = false;
		else
			bParamsSet = true;
	}

	protected void updateProgressBar() {
		// The current file's fraction is scaled to the bar range; 2048 of 8192 bytes gives 0.25 *
		// 10000 = 2500, shown as 25%.
		int percentComplete = (int) ((float) lFileCompleteSize / lFileSize
				* 10000);
		pbFile.setValue(percentComplete);
		// Sizes appear in whole kilobytes by integer division, so 2048 of 8192 bytes reads "2/8
		// kB".
		pbFile.setString(lFileCompleteSize / 1024 + "/" + lFileSize / 1024 + " kB");
		// Finished files plus the bytes sent so far of the current one; uploadFiles adds a file's
		// size to lTotalCompleteSize only after its last redraw and resets lFileCompleteSize for
		// the next file, so no bytes are counted twice.
		long lTotalComplete = lTotalCompleteSize + lFileCompleteSize;
		int percentTotalComplete = (int) ((float) lTotalComplete / lTotalSize
				* 10000);
		pbTotal.setString(lTotalComplete / 1024 + "/" + lTotalSize / 1024 + " kB");
		pbTotal.setValue(percentTotalComplete);
		// The upload runs inside actionPerformed on the event thread, so a queued repaint would
		// wait until it finished; painting directly makes the bars move during the transfer.
		paint(getGraphics());
		// The console shows whole percent, 2500 / 100 = 25, and the carriage return rewrites the
		// same line.
		System.out.print((percentTotalComplete / 100) + "%\r");
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// respond to the action
		if (e.getSource() == bAddFile) {
			int iReturnStatus = fcChooser.showOpenDialog(null);
			if (iReturnStatus == JFileChooser.APPROVE_OPTION) {
				addFiles(fcChooser.getSelectedFiles());
				updateList();
				updateSize();
				repaint();
				// Clearing the selection makes the chooser open with nothing selected next time.
				fcChooser.setSelectedFile(null);
			}
		} else if (e.getSource() == bRemoveFile) {
			// The list index matches the alFiles index because updateList builds the names in
			// queue order; -1 means nothing is selected.
			int iDeltList = lFiles.getSelectedIndex();
			if (iDeltList >= 0)
				removeFile(iDeltList);
			updateList();
			updateSize();
			repaint();
		} else if (e.getSource() == bUpload || OK.equals(command)) {
			// Reached also for Enter in the password field, whose action command is OK.
			uploadFiles();
		}
	}

	protected void uploadFiles() {

		if (!bParamsSet) {
			return;
		}
		// Upload files one by one
		lTotalCompleteSize = 0;
		// The total starts again from zero while lTotalSize keeps the sum from updateSize. The
		// head of the queue is sent next and removed only after a successful transfer, so a
		// failure leaves it and all later files listed for another try.
		while (!alFiles.isEmpty()) {
			lFiles.setSelectedIndex(0);
			File f = (File) alFiles.get(0);

			lFileSize = f.length();
			lFileCompleteSize = 0;
			bFileComplete = false;
			updateProgressBar();
			int rc;
			// Read on each pass, but it is sent only when no control connection is open, since
			// ftpi_init_control_connection returns OK at once if the socket exists.
			password = new String(pfPassword.getPassword());
			try {
				if ((rc = ftpi_init_control_connection()) != FTP_OK_IS_0) {
					// The field colour tells what went wrong: pink for a rejected password, yellow
					// for an unknown user, orange for other login failures; the remaining files
					// stay queued.
					if (rc == FTP_BAD_PW) {
						pfPassword.setBackground(Color.pink);
						pfPassword.requestFocus();
						pbFile.setString("Server does not recognize the password");
					} else if (rc == FTP_BAD_USER) {
						pfPassword.setBackground(Color.yellow);
						pfPassword.requestFocus();
						pbFile.setString("Server does not recognize the user");
					} else {
						pfPassword.setBackground(Color.orange);
						pbFile.setString("Cannot log in to FTP Server");
					}
					return;
				} else {
					pfPassword.setBackground(pw_ok_color);
					if ((rc = ftpi_stor_file(f.getAbsolutePath())) != FTP_OK_IS_0) {
						// Yellow also marks a bad path parameter; the connection is closed so the
						// next attempt logs in again.
						if (rc == FTP_BAD_PATH) {
							pfPassword.setBackground(Color.yellow);
							pbFile.setString("The Path Parameter is incorrect");
						} else
							pbFile.setString("Cannot upload " + f.getName());
						ftpi_quit(); // close the connection
						return;
					}

					updateProgressBar();
					removeFile(0);
					updateList();
					// Counted only after the final bar update, matching how updateProgressBar adds
					// the current file's progress to this total.
					lTotalCompleteSize += lFileSize;
				}
			} catch (Exception e) {
			}
		}
		System.out.println("Quitting.");
		// Good time to close the control connection, too:
		try {
			// The control connection stays open across all files and is closed here once the queue
			// is empty.
			ftpi_quit();
		} catch (java.io.IOException e) {
		}
		// White replaces the success colour once every file is sent.
		pfPassword.setBackground(Color.white);
	}

	protected void addFiles(File[] files) {
		int i, j;
		boolean bexists = false;
		// Duplicates are found with File.equals, which compares abstract paths, so choosing the
		// same file twice queues it once.
		for (i = 0; i < files.length; i++) {
			bexists = false;
			if (alFiles.size() != 0) {
				for (j = 0; j < alFiles.size(); j++) {
					if (((File) alFiles.get(j)).equals(files[i])) {
						bexists = true;
						break;
					}
				}
				if (!bexists)
					alFiles.add(files[i]);
			} else
				alFiles.add(files[i]);
		}
	}

	protected void removeFile(int index) {
		// Indexes past the end are ignored; callers pass only non-negative indexes.
		if (index < alFiles.size())
			alFiles.remove(index);
	}

	protected void updateList() {
		// Rebuilding from alFiles keeps list positions equal to queue positions.
		int i, size = alFiles.size();
		String[] names = new String[size];
		for (i = 0; i < (size); i++) {
			names[i] = ((File) alFiles.get(i)).getName();
		}
		lFiles.setListData(names);
	}

	protected void updateSize() {
		// Sizes are read from the file system now; File.length gives 0 for a file that does not
		// exist.
		lTotalSize = 0;
		for (int i = 0; i < alFiles.size(); i++) {
			File f = (File) alFiles.get(i);
			lTotalSize += f.length();
		}
	}

	// ================================================================================
	// FTP Implementation, primitive though it is...
	// ================================================================================
	private java.net.Socket cmdsoc = null;
	private java.io.BufferedReader cmdin = null;
	private java.io.PrintWriter cmdout = null;

	/**
	 * Return codes of the ftpi methods, which uploadFiles maps to field colours and messages.
	 */
	public static final int FTP_OK_IS_0 = 0;
	public static final int FTP_BAD_USER = 1;
	public static final int FTP_BAD_PW = 2;
	public static final int FTP_BAD_FILENAME = 3;
	public static final int FTP_OTHER_ERR = 4;
	public static final int FTP_MEAN_SERVER = 5;
	public static final int FTP_CONTROL_ERR = 6;
	public static final int FTP_DATA_ERR = 7;
	public static final int FTP_BAD_PATH = 8;

	// ...open ftp control connection
	protected int ftpi_init_control_connection() {
		String response = null;
		// An open control connection is reused, so the login runs once per connection.
		if (cmdsoc != null)
			return FTP_OK_IS_0;
		try {
			// Port 21 is the standard FTP control port.
			cmdsoc = new java.net.Socket(param_host, 21);
		} catch (java.io.IOException e) {
			cmdsoc = null;
			System.out.println("IO Error creating command socket.");
			return FTP_MEAN_SERVER;
		}
		try {
			cmdin = new java.io.BufferedReader(
					new java.io.InputStreamReader(
							cmdsoc.getInputStream()));
			cmdout = new java.io.PrintWriter(
					new java.io.OutputStreamWriter(cmdsoc.getOutputStream()));
			response = cmdin.readLine();
			System.out.println("FTP Server Greeting: " + response);
			// Each reply is only searched for its expected code: 220 greeting, 331 user accepted
			// and password needed, 230 logged in. Any other reply closes the connection through
			// ftpi_quit.
			if (response.indexOf("220") == -1) {
				ftpi_quit();
				System.out.println("Server Complaint: " + response);
				return FTP_MEAN_SERVER;
			}
			cmdout.println("USER " + param_user);
			cmdout.flush();
			response = cmdin.readLine();
			if (response.indexOf("331") == -1) {
				ftpi_quit();
				System.out.println("Server Complaint: " + response);
				return FTP_BAD_USER;
			}
			cmdout.println("PASS " + password);
			cmdout.flush();
			response = cmdin.readLine();
			if (response.indexOf("230") == -1) {
				ftpi_quit();
				System.out.println("Server Complaint: " + response);
				return FTP_BAD_PW;
			}
			System.out.println("Control Conection Established: " + response);
			return FTP_OK_IS_0;
		} catch (java.io.IOException e) {
			cmdsoc = null;
			System.out.println("IO Exception");
			return FTP_OTHER_ERR;
		}
	}

	// ...request shut down the connection
	protected int ftpi_quit() throws java.io.IOException {
		// A closed or never opened connection counts as success, so uploadFiles may call this
		// after a failed login already closed it.
		String s = null;
		// throws IO exception if socket is already closed
		if (cmdsoc == null)
			return FTP_OK_IS_0;
		cmdout.println("QUIT");
		cmdout.flush();
		try {
			s = cmdin.readLine();
		} finally { // the connection ends whatever the server answers
			// The socket is closed and cleared even if reading the reply throws, so a later login
			// opens a fresh connection.
			cmdsoc.close();
			cmdsoc = null;
		}
		// 221 is the server's goodbye; null means the server closed without answering.
		if (s == null || s.indexOf("221") == -1) {
			System.out.println("Server Won't Quit: " + s);
			return FTP_MEAN_SERVER;
		}
		System.out.println("Server Says: " + s);
		return FTP_OK_IS_0;
	}

	// ...upload a file over a passive data connection
	protected int ftpi_stor_file(String filename) {
		try {
			String s = null;
			// A failed login leaves the socket null, which the second check reports as a control
			// error.
			if (cmdsoc == null)
				ftpi_init_control_connection();
			if (cmdsoc == null)
				return FTP_CONTROL_ERR;

			// Each file repeats the directory change, binary mode and passive setup on the same
			// control connection; 250 confirms the directory change and 200 the type.
			cmdout.println("CWD " + param_path);
			cmdout.flush();
			s = cmdin.readLine();
			if (s.indexOf("250") == -1) {
				System.out.println("Server Complaint: " + s);
				return FTP_BAD_PATH;
			}

			cmdout.println("TYPE I");
			cmdout.flush();
			s = cmdin.readLine();
			if (s.indexOf("200") == -1) {
				System.out.println("Server Complaint: " + s);
				return FTP_MEAN_SERVER;
			}

			String ds_host;
			int ds_port, address[];

			cmdout.println("PASV");
			cmdout.flush();
			s = cmdin.readLine();
			if (s.indexOf("227") == -1) {
				System.out.println("Server Complaint: " + s);
				return FTP_MEAN_SERVER;
			}
			address = ftpi_parse_PASV_response(s);
				ds_host = address[0] + "." + address[1] + "."
						+ address[2] + "." + address[3];
				ds_port = (address[4] << 8) + address[5];
			System.out.println("Our data socket is: " + ds_host + ":"
					+ ds_port);
			// Only the last path element is the remote name, with backslashes first turned into
			// slashes so both separators count; C:\dir\a.txt becomes a.txt.
			String safe_filename = filename.replace('\\', '/');
			// grab the filename from the full path...
			int i = safe_filename.lastIndexOf("/");
			if (i >= 0) {
				safe_filename = safe_filename.substring(i + 1);
			}
			System.out.println("We are asking to STOR: " + safe_filename);
			cmdout.println("STOR " + safe_filename);
			cmdout.flush();
			System.out.println("We are transmitting: " + filename);

			java.io.DataInputStream file = new java.io.DataInputStream(
					new java.io.BufferedInputStream(
							new java.io.FileInputStream(filename)));
			// The data socket connects before the STOR reply is read; 150 means the server will
			// receive, 553 is reported as a bad path and other codes as a bad file name.
			java.net.Socket dsock = new java.net.Socket(ds_host, ds_port);
			java.io.DataOutputStream dsockOut = new java.io.DataOutputStream(
					new java.io.BufferedOutputStream(
							dsock.getOutputStream()));
			s = cmdin.readLine();
			if (s.indexOf("150") == -1) { // anything else is an error
				System.out.println("Server Complaint: " + s);
				dsockOut.close();
				file.close();
				if (s.indexOf("553") != -1)
					return FTP_BAD_PATH;
				else
					return FTP_BAD_FILENAME;
			}
			try { // raw streaming of data, one byte at a time
				long timeout = System.currentTimeMillis(), time;
				int data;
				while (true) {
					// readUnsignedByte throws EOFException at the end of the file, which is how
					// this endless loop ends.
					data = file.readUnsignedByte();
					dsockOut.writeByte(data);
					lFileCompleteSize++;
					time = System.currentTimeMillis();
					// The bars are redrawn at most once every 250 ms rather than for each byte.
					if (time - timeout > 250) {
						updateProgressBar();
						timeout = time;
					}
				}
			}
			catch (java.io.EOFException e) { // end of file: the transfer is
				// through and the data socket should close
				dsockOut.close();
				file.close();
				// 226 confirms the transfer on the control connection; without it the reply is
				// only logged and the file still counts as sent.
				s = cmdin.readLine();
				if (s.indexOf("226") == -1) {
					System.out.println("Server Complaint: " + s);
				}
			}
			return FTP_OK_IS_0;
		} catch (java.io.FileNotFoundException e) {
			System.out.println("Problem opening" + filename);
			return FTP_BAD_FILENAME;
		} catch (java.io.IOException e) // IO_problems!
		{
			System.out.println("IO Problems");
			return FTP_DATA_ERR;
		} catch (Exception e) {
			// Also catches the exceptions ftpi_parse_PASV_response throws for a malformed reply.
			System.out.println("Problems");
			return FTP_DATA_ERR;// probably an exception from
			// ftpi_parse_PASV_response
		}
	}

	// ...parse an ftp response to a PASV command
	protected int[] ftpi_parse_PASV_response(String response)
			throws Exception {
		// Only the text between the parentheses is parsed, so "227 Entering Passive Mode
		// (10,0,0,5,19,137)" gives "10,0,0,5,19,137".
		String parstr = response.substring(response.indexOf('(') + 1,
				response.indexOf(')'));
		int parsed[] = new int[6];
		int length = parstr.length();
		int position = 0; // Current position we are parsing
		int field = 0; // Number of values parsed so far
		StringBuffer intstr = new StringBuffer();
		char thechr;
		while ((position < length) && (field <= 6)) {
			thechr = parstr.charAt(position);
			// Digits build the current number, a comma ends it, and any other character, spaces
			// included, rejects the whole reply.
			if (Character.isDigit(thechr))
				intstr.append(thechr);
			else if (thechr == ',')
				;// separator between values
			else
				throw new Exception("Malformed PASV reply: "
						+ response);
			// The last number has no trailing comma, so reaching the final character also stores
			// it.
			if ((thechr == ',') || (position + 1 == length)) {
				try {
					parsed[field++] = Integer.parseInt(intstr
							.toString());
				} catch (NumberFormatException e) {
					// An empty field, such as two commas in a row, fails to parse and rejects the
					// reply.
					throw new Exception("Malformed PASV reply: "
							+ response);
				}
				intstr.setLength(0);// clear our buffer
			}
			position++;
		}
		return parsed;
	}
}
