/*
 * Shows the installer's window and starts the install from it. equals reads the info text and
 * default folder and keeps the installer; toString builds and shows the AWT frame; the Install
 * button's actionPerformed points install.dir at the chosen folder and calls the installer's
 * executeActions reflectively. Product strings come from the installer through
 * ActionContainer.call.
 */
package installshield.jshield.runtime;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The installer's window: shows the install information and installs
 * into the folder that the user picks.
 */
public class InfoContainer extends WindowAdapter implements ActionListener {

    private Object    installer;
    private String
        info,
        folder;
    /**
     * Set by toString and read by actionPerformed, so the window must be opened before any click
     * is handled.
     */
    private TextField directory;
    private Label     status;
    private Button    install;

    /** Read the info from args[0]; args[1] is the installer. */
    public boolean equals(Object o) {
        Object          args[] = (Object[]) o;
        DataInputStream in = new DataInputStream((InputStream) args[0]);
        try {
            info = in.readUTF();
            folder = in.readUTF();
        } catch (IOException e) {
            System.err.println("Failed to read the install information " + e);
            return false;
        }
        installer = args[1];
        return true;
    }

    /** Open the window; answers null where none can be shown. */
    public String toString() {
        try {
            Frame frame = new Frame(ActionContainer.call(installer, "appName"));
            Panel about = new Panel(new GridLayout(4, 1));
            about.add(new Label(frame.getTitle()));
            about.add(new Label(ActionContainer.call(installer, "compName")));
            about.add(new Label(ActionContainer.call(installer, "compURL")));
            about.add(new Label(ActionContainer.call(installer, "copyright")));
            frame.add("North", about);
            TextArea text = new TextArea(info, 5, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
            text.setEditable(false);
            frame.add("Center", text);

            Panel bottom = new Panel(new BorderLayout());
            bottom.add("North", status = new Label());
            // e.g. a home of /home/user and folder SiteEater give /home/user/SiteEater.
            bottom.add("Center", directory = new TextField(
                    System.getProperty("user.home") + File.separator + folder));
            bottom.add("East", install = new Button("Install"));
            frame.add("South", bottom);
            install.addActionListener(this);
            frame.addWindowListener(this);
            frame.pack();
            frame.setVisible(true);
            return frame.getTitle();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Install pressed: install into the field's folder, once. */
    public void actionPerformed(ActionEvent e) {
        String done;
        // Disabled first; the install then runs on the event thread, blocking the window until it
        // returns.
        install.setEnabled(false);
        // ActionContainer.toString takes its target directory from this property; the absolute
        // path frees it from the working directory.
        System.getProperties().put("install.dir",
                                   new File(directory.getText()).getAbsolutePath());
        try {
            done = ActionContainer.call(installer, "executeActions");
        } catch (Exception ee) {
            done = ee.toString();
        }
        // Only the exact string "true" counts as success; an exception's text or any other answer
        // shows the error.
        status.setText("true".equals(done) ? "Installation is complete."
                                           : "**ERROR failed to install");
    }

    public void windowClosing(WindowEvent e) {
        // Closing the window ends the JVM with status 0 whether or not an install ran.
        System.exit(0);
    }
}
