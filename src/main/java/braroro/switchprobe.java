/*
 * Builds a window with IP and community fields, a Scan button and a scrolling report area.
 * Pressing Scan builds an argument array and calls miblist.exec on a new thread, keeping the event
 * thread free while the query runs. The result, followed by copy-and-paste hints, is appended to
 * the report on the Swing event thread. Closing the window ends the whole process.
 */
package braroro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class switchprobe extends JFrame
{
	public switchprobe()
	{
		initComponents();
		setTitle("Examplecorp SwitchProbe V2.09 1/11/19");
	}

	private void initComponents()
	{
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		ipText = new JTextField();
		jLabel2 = new JLabel();
		commText = new JTextField();
		scanButton = new JButton();
		jPanel2 = new JPanel();
		jScrollPane1 = new JScrollPane();
		reportText = new JTextArea();

		// Closing the window calls exitForm, which stops the JVM instead of only disposing the
		// frame.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});

		jLabel1.setText("IP Address");
		jPanel1.add(jLabel1);

		ipText.setColumns(20);
		jPanel1.add(ipText);

		jLabel2.setText("SNMP community");
		jPanel1.add(jLabel2);

		commText.setColumns(10);
		// The community field starts out filled with "public".
		commText.setText("public");
		jPanel1.add(commText);

		scanButton.setText("Scan");
		scanButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				scanButtonActionPerformed(evt);
			}
		});

		jPanel1.add(scanButton);

		getContentPane().add(jPanel1, BorderLayout.NORTH);

		jPanel2.setLayout(new BorderLayout());

		// Together with pack, this preferred size sets the initial size of the report area.
		jPanel2.setPreferredSize(new Dimension(750, 500));
		jScrollPane1.setViewportView(reportText);

		jPanel2.add(jScrollPane1, BorderLayout.CENTER);

		getContentPane().add(jPanel2, BorderLayout.CENTER);

		pack();
	}

	private void scanButtonActionPerformed(ActionEvent evt)
	{
		// The array passed to miblist.exec holds the community first, then the IP, then the
		// /logtime flag.
		final String args[] = new String[3];
		args[0] = commText.getText();
		args[1] = ipText.getText();
		args[2] = "/logtime";
		
		// The wait notice is appended on the event thread before the background work starts, so it
		// always comes before the report.
		reportText.append("getting report - please wait......\n\n");
		// The query runs off the event thread so the window keeps repainting; several presses
		// start independent threads whose results are appended in whatever order they finish.
		new Thread(new Runnable() { public void run() {
			final String r = miblist.exec(args) + "\n\nplease note that you can select the above text with Ctrl-A \nand cut and paste to an editor with Ctrl-C\n\n";
			// Swing components must be changed on the event thread, so the append is queued there.
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				reportText.append(r);
			} });
		} }).start();
	}

	private static void exitForm(WindowEvent evt)
	{
		System.exit(0);
	}

	public static void main(String args[])
	{
		new switchprobe().setVisible(true);
	}
	/**
	 * These fields are created in initComponents, and the button handler reads the two text fields
	 * and appends to the report.
	 */
	private JButton scanButton;
	private JPanel jPanel1;
	private JTextField ipText;
	private JScrollPane jScrollPane1;
	private JPanel jPanel2;
	private JLabel jLabel1;
	private JTextArea reportText;
	private JTextField commText;
	private JLabel jLabel2;
}
