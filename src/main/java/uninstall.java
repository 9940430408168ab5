import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The uninstaller that the installer leaves beside the installed files:
 * deletes the files that install.idb lists, the directories that this
 * leaves empty, then install.idb and this class file.
 */
public class uninstall {

    public static void main(String[] args) throws Exception {
        // Located from this class file, so it must run from a directory, not a jar. toURI undoes
        // escapes such as %20.
        File           dir = new File(uninstall.class.getResource("uninstall.class").toURI())
                             .getParentFile();
        File           idb = new File(dir, "install.idb");
        // Without install.idb nothing is deleted and the exit status is 1.
        if (!idb.exists()) {
            System.err.println("Failed to find installation database " + idb);
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new FileReader(idb));
        for (String path; (path = in.readLine()) != null; ) {
            File file = new File(dir, path.replace('/', File.separatorChar));
            file.delete();
            // Deletes parents while they are empty, stopping at a non-empty one or at dir, which
            // is never deleted.
            for (File parent = file.getParentFile();
                 !parent.equals(dir) && parent.delete();
                 parent = parent.getParentFile())
                ;
        }
        in.close();
        // install.idb and this class go last, after every listed file.
        idb.delete();
        new File(dir, "uninstall.class").delete();
        System.out.println("Uninstallation is complete.");
    }
}
