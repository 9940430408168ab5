/*
 * Checks the built installer end to end by running it in child JVMs with a console target, bad
 * options, a headless display and a real window, and by running the uninstaller it leaves. run
 * captures the merged output and leaves the exit code in status, which each test checks right
 * after. assertInstalled compares the installed tree with the source files through Builder's own
 * collect and read.
 */
package installshield.jshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built target/install/SiteEater10_install.class, and the
 * uninstaller it leaves, in child JVMs on temporary folders.
 */
public class InstallerTest {

    /**
     * These relative paths, like target/install in install, mean the tests must run from the
     * project root after the installer is built.
     */
    static final String java = System.getProperty("java.home") + "/bin/java";
    static final File   files = new File("src/main/install/files");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private int                  status;

    /** Run a command; answers what it printed on either stream. */
    private String run(String command[]) throws Exception {
        ProcessBuilder        builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process               process = builder.start();
        InputStream           in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is read to its end before waitFor, so a child that prints a lot cannot block on a
        // full pipe.
        for (int c; (c = in.read()) >= 0; )
            out.write(c);
        status = process.waitFor();
        return out.toString();
    }

    private String install(String args) throws Exception {
        // The command is split on single spaces, so a temporary path containing a space would
        // reach the installer as two arguments.
        return run((java + " -cp target/install SiteEater10_install " + args).split(" "));
    }

    /** Every file to install is in dir, byte for byte, and listed in install.idb. */
    private void assertInstalled(File dir) throws Exception {
        Vector paths = new Vector(), listed = new Vector();
        Builder.collect(files, "", paths);
        for (int i = 0; i < paths.size(); i++) {
            String path = (String) paths.elementAt(i);
            assertArrayEquals(path, Builder.read(new File(files, path)),
                              Builder.read(new File(dir, path)));
        }
        BufferedReader idb = new BufferedReader(new FileReader(new File(dir, "install.idb")));
        for (String line; (line = idb.readLine()) != null; )
            listed.addElement(line);
        idb.close();
        // Comparing the Vectors also checks that install.idb lists the paths in the order collect
        // finds them.
        assertEquals(paths, listed);
    }

    @Test
    public void consoleInstall() throws Exception {
        File   dir = new File(tmp.getRoot(), "SiteEater");
        String out = install("-o " + dir);
        assertEquals(out, 0, status);
        assertTrue(out, out.contains("Installation is complete."));
        assertInstalled(dir);
        assertTrue(new File(dir, "uninstall.class").exists());
    }

    @Test
    public void options() throws Exception {
        String out = install("-o");
        assertEquals(1, status);
        assertTrue(out, out.contains("-o requires a path as its argument"));
        assertTrue(out, out.contains("**ERROR failed to install"));

        out = install("bogus");
        assertEquals(1, status);
        assertTrue(out, out.contains("Unknown option bogus"));
        assertTrue(out, out.contains("**ERROR failed to install"));

        // With an existing plain file as target no directories can be made, so opening the first
        // output file throws and ActionContainer prints its failure.
        out = install("-o " + tmp.newFile("taken"));
        assertEquals(1, status);
        assertTrue(out, out.contains("Failed to install"));

        File dir = new File(tmp.getRoot(), "byProperty");
        out = install("install.dir=" + dir);
        assertEquals(out, 0, status);
        assertInstalled(dir);
    }

    @Test
    public void uninstall() throws Exception {
        File dir = tmp.newFolder("SiteEater");
        install("-o " + dir);
        new File(dir, "mine.txt").createNewFile();
        // Moving install.idb away checks the exit status 1 and, once it is restored, that nothing
        // was deleted.
        new File(dir, "install.idb").renameTo(new File(tmp.getRoot(), "install.idb"));
        String out = run(new String[] {java, "-cp", dir.getPath(), "uninstall"});
        assertEquals(1, status);
        assertTrue(out, out.contains("Failed to find installation database"));
        new File(tmp.getRoot(), "install.idb").renameTo(new File(dir, "install.idb"));
        assertInstalled(dir);
        assertTrue(new File(dir, "uninstall.class").exists());

        out = run(new String[] {java, "-cp", dir.getPath(), "uninstall"});
        assertEquals(out, 0, status);
        // mine.txt is not in install.idb, so it and dir itself remain while uninstall.class and
        // install.idb are deleted.
        assertArrayEquals(new String[] {"mine.txt"}, dir.list());
    }

    @Test
    public void noWindow() throws Exception {
        String out = run(new String[] {java, "-Djava.awt.headless=true",
                                       "-cp", "target/install", "SiteEater10_install"});
        assertEquals(1, status);
        assertTrue(out, out.contains("Sorry, could not display UI"));
    }

    @Test(timeout = 60000)
    public void window() throws Exception {
        File       home = tmp.newFolder("home"),
                   idb = new File(home, "SiteEater/install.idb");
        Process    installer = new ProcessBuilder(new String[] {java, "-Duser.home=" + home,
                                   "-cp", "target/install", "SiteEater10_install"}).start();
        Properties geometry = new Properties();
        try {
            // xdotool needs a running X display; --sync waits until a visible window titled
            // SiteEater 1.0 exists, and the first id found is used.
            String id = run(new String[] {"xdotool", "search", "--sync", "--onlyvisible",
                                          "--name", "SiteEater 1.0"}).split("\n")[0];
            geometry.load(new StringReader(
                run(new String[] {"xdotool", "getwindowgeometry", "--shell", id})));
            // Clicks ten pixels in from the window's bottom right corner, where the Install button
            // sits at the east of the bottom panel.
            run(new String[] {"xdotool", "mousemove", "--window", id,
                String.valueOf(Integer.parseInt(geometry.getProperty("WIDTH")) - 10),
                String.valueOf(Integer.parseInt(geometry.getProperty("HEIGHT")) - 10),
                "click", "1"});
            // Polls up to 100 times 100 ms apart, about ten seconds, until install.idb, written
            // after every file, has content.
            for (int i = 0; i < 100 && idb.length() == 0; i++)
                Thread.sleep(100);
            assertInstalled(new File(home, "SiteEater"));
        } finally {
            // The window stays open after installing, so the child is destroyed even when an
            // assertion fails.
            installer.destroy();
        }
    }
}
