/*
 * Installs the archived files: equals reads the action section, a count then a path and byte
 * length per file, into parallel arrays and keeps the archive stream and installer, and toString
 * copies each file's bytes from the archive under install.dir and writes install.idb. Both
 * overridden Object methods serve as entry points, so equals must succeed before toString runs,
 * and toString consumes the archive once.
 */
package installshield.jshield.runtime;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * The installer's actions: writes the archived files into install.dir
 * and lists them in install.idb there.
 */
public class ActionContainer {

    /**
     * paths[i] and sizes[i] describe the i-th file, in the order its bytes sit in the archive.
     */
    private String          paths[];
    private int             sizes[];
    private DataInputStream archive;
    private Object          installer;

    /** Read the actions from args[0]; args[1] is the archive, args[2] the installer. */
    public boolean equals(Object o) {
        Object          args[] = (Object[]) o;
        DataInputStream in = new DataInputStream((InputStream) args[0]);
        try {
            paths = new String[in.readInt()];
            sizes = new int[paths.length];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = in.readUTF();
                sizes[i] = in.readInt();
            }
        } catch (IOException e) {
            System.err.println("Failed to read the actions " + e);
            return false;
        }
        archive = new DataInputStream((InputStream) args[1]);
        installer = args[2];
        return true;
    }

    /** Install; answers the installation directory, or null on failure. */
    public String toString() {
        File        dir = new File(System.getProperty("install.dir"));
        byte        buffer[] = new byte[1024];
        try {
            dir.mkdirs();
            // The archive has no delimiters, so each file takes exactly sizes[i] bytes in chunks
            // of at most 1024, e.g. 2500 as 1024, 1024 and 452; a size of zero gives an empty
            // file.
            for (int i = 0; i < paths.length; i++) {
                File file = new File(dir, paths[i].replace('/', File.separatorChar));
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                for (int left = sizes[i], n; left > 0; left -= n) {
                    n = left > buffer.length ? buffer.length : left;
                    archive.readFully(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
                out.close();
            }
            // Written after every file, one /-separated path per line, the form the uninstaller
            // reads back.
            PrintWriter idb = new PrintWriter(new FileWriter(new File(dir, "install.idb")));
            for (int i = 0; i < paths.length; i++)
                idb.println(paths[i]);
            idb.close();

            if (System.getProperty("os.name").startsWith("Windows")) {
                // registers the uninstaller; executeActions runs and deletes it
                String      appName = call(installer, "appName"),
                            key = "HKLM,\"Software\\Microsoft\\Windows\\CurrentVersion"
                                  + "\\Uninstall\\" + appName + "\",";
                PrintWriter inf = new PrintWriter(new FileWriter(new File(dir, "jinst__.inf")));
                inf.println("[Version]");
                inf.println("Signature=\"$CHICAGO$\"");
                inf.println("[Install]");
                inf.println("AddReg=UninstallEntry");
                inf.println("[UninstallEntry]");
                inf.println(key + "DisplayName,,\"" + appName + "\"");
                // Doubled quotes stand for one quote inside the quoted INF value, so the command
                // quotes the install directory.
                inf.println(key + "UninstallString,,\"java -cp \"\"" + dir + "\"\" uninstall\"");
                inf.close();
            }
        } catch (Exception e) {
            System.err.println("Failed to install " + e);
            // Any failure answers null; files already written stay in place.
            return null;
        }
        return dir.getPath();
    }

    /** Call one of the installer's public methods without arguments. */
    static String call(Object installer, String method) throws Exception {
        // String.valueOf turns a null return into the string "null".
        return String.valueOf(installer.getClass().getMethod(method, new Class[0])
                              .invoke(installer, new Object[0]));
    }
}
