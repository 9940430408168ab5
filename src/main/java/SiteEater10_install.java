/*
 * Reads the program's own class file from disk and unpacks sections stored in it at the fixed
 * offsets below, serving the bundled class bytes through this class loader. The first section
 * holds raw class bytes, including a decompressor class. That decompressor then unpacks the
 * install-code section into more class bytes plus four descriptive strings. The info section feeds
 * an info container when no target directory was given. The action and archive sections feed an
 * action container, which is run at once in console mode and then followed by writing an
 * uninstaller built from copies of the same sections.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Serves as both the entry point and the class loader, so classes it defines resolve their own
 * dependencies back through loadClass.
 */
public class SiteEater10_install extends ClassLoader {
    
    // Offsets of the sections stored in this class file
    public static final String
        decompressorOffset   = "0000010301",
        installCodeOffset    = "0000036308",
        infoDataOffset       = "0000102761",
        actionDataOffset     = "0000117201",
        archiveDataOffset    = "0000134527";
    
    /**
     * classCode maps class names to raw bytes, filled first from the decompressor section and then
     * from the install section, where a repeated name replaces the earlier bytes; cache keeps each
     * Class once found, so a name is never defined twice.
     */
    private Hashtable
        classCode = new Hashtable(20),
        cache     = new Hashtable();
        
    private String   actualPath;
    /**
     * Section start offsets, kept so executeActions can seek back to them when copying sections
     * into the uninstaller.
     */
    private long
        decompOffset,
        installOffset,
        infoOffset;
    /**
     * Lengths read from the 4-byte prefix at the start of each section.
     */
    private int 
        decompLen,
        installLen,
        infoLen;
    
    /**
     * Random-access handle on this class file, left open until executeActions closes it after
     * copying.
     */
    RandomAccessFile installMe;
    Class            decompressorClass;
    
    /**
     * Instances of bundled classes, driven only through equals and toString, so no compile-time
     * link to their types is needed.
     */
    private Object
        actionContainer,
        infoContainer;
    private String
        _appName,
        _compName,
        _compURL,
        _copyright;
        
    /**
     * Requests for this class's own name go to the system loader instead of defining a second copy
     * from bundled bytes.
     */
    private String   _myClassName = getClass().getName();
    
    /**
     * Load the classes that are kept within this class file.
     * This class, the Inflater and classes not kept here are
     * loaded from the rest of the system.
     */
    public synchronized Class loadClass(String name, boolean resolve) 
    throws ClassNotFoundException {
        Class     result;
        byte      data[];
        
        // A cached Class is returned at once, whether it came from the system or from bundled
        // bytes.
        if ( (result = (Class)cache.get(name)) != null)
            return result;
            
        boolean isInflaterClass = name.equals("java.util.zip.Inflater");
        // Bundled bytes are used only for names present in classCode; the Inflater is tried from
        // the system first and falls back to bundled bytes only if that lookup throws.
        if ( isInflaterClass || name.equals(_myClassName) || 
             ((data = (byte[]) classCode.get(name)) == null) ) {
            try {
                result = findSystemClass(name);
                cache.put(name, result);
                if (resolve)
                    resolveClass(result);
                return result;
            } catch (Throwable t) {
                // For any name other than the Inflater, a failed system lookup yields null rather
                // than an exception.
                if (isInflaterClass)
                    // fall back to the bundled copy
                    data = (byte[]) classCode.get(name);
                else
                    return (null);
            }
        }
        
        // Classes defined from bundled bytes are always resolved, whatever the resolve flag says.
        result = defineClass(data, 0, data.length);
        resolveClass(result);
        cache.put(name,result);
        return (result);
    }
    
    /**
     * Return a decompressing input stream.
     */
    private InputStream decompressStream(FileInputStream rawStream)
    throws InstantiationException, IllegalAccessException {
        // decompressorClass must already be loaded, which the constructor does before the first
        // call here.
        InputStream               st = 
            (InputStream) decompressorClass.newInstance();
        Object[]                 args = new Object[2];
        
        args[0] = rawStream;
        args[1] = null;
        // equals acts as the initializer: it receives the raw stream and a null, and a false
        // result means setup failed.
        if (!st.equals(args))
            throw new InstantiationException("Failed to initialize decompressor");

        return (st);
    }
    
    private void debug(String s) {
        System.out.println(s);
    }
    
    public SiteEater10_install(String[] args) {
        message("InstallShield JavaTM Edition\n");
        boolean badArgs = false;
        // Options go straight into the system properties so later getProperty calls, such as the
        // install.dir check, see them.
        Hashtable props = System.getProperties();
        for (int i = 0; i < args.length; i++) {
            if ("-o".equals (args[i])) {
                if (++i < args.length) {
                    props.put ("install.dir", 
                               new File(args[i]).getAbsolutePath());
                } else {
                    err ("-o requires a path as its argument") ;
                    badArgs = true;
                }
            } else {
                // Both key and value must be non-empty: "a=b" has eqIndex 1, which lies between 0
                // and 2, so it is accepted; "a=" and "=b" fail the range test and are reported as
                // unknown.
                int eqIndex = args[i].indexOf('=');
                if (eqIndex > 0 && eqIndex < args[i].length() - 1)
                     props.put (args[i].substring (0, eqIndex),
                            args[i].substring (eqIndex + 1, args[i].length ()));
                else {
                    err("Unknown option " + args[i]);
                    badArgs = true;
                }
            }
        }
        
        if (badArgs) {
            err ("Options: [-o <path to target installation>] [key1=val1]"
                    + " [key2=val2] ...");
            bail();
        }
        
        FileInputStream   							infoStream;
        FileInputStream								actionStream;
        FileInputStream								archiveStream;

        // bootstrap ourselves so we can (almost) load classes in the rest
        // of this file.
        try {
            // Finds the path of this class file, whose appended sections are read below.
            actualPath = whereIs(getClass().getName());
            
            // Go ahead and open the file for extracting out the various parts.
            installMe    = new RandomAccessFile(actualPath, "r");
            
            // Open up streams to the streams that'll be left behind
            infoStream   = new FileInputStream(actualPath);
            // Each section gets its own stream so each can skip to its own offset independently.
            actionStream = new FileInputStream(actualPath);
            archiveStream= new FileInputStream(actualPath);
        } catch (FileNotFoundException e) {
            err("Failed to find " + getClass().getName() + 
                       " either in the");
            err("current directory (" + 
                       System.getProperty("user.dir", "*unknown*") + ")");
            err("or in the class path (" + 
                       System.getProperty("java.class.path", "*unknown*") + ")");
            bail();
            return;
        } catch (Exception ee) {
            err("Unable to open myself??" + ee.getMessage());
            bail();
            return;
        }
        try {
            
            // extract out all the compressor files.
            decompOffset = Long.parseLong(decompressorOffset);
            // The decompressor section is laid out as a length int, a count int, then for each
            // entry a UTF name, a length int and that many bytes.
            installMe.seek(decompOffset);
            decompLen = installMe.readInt();
            for (int i=0, n=installMe.readInt(); i<n; i++) {
                String            key = installMe.readUTF();
                byte[]            data = new byte[installMe.readInt()];
                installMe.readFully(data);
                classCode.put(key, data);
            }

            // load the decompressor into this class loader
            decompressorClass = loadClass(
                    "installshield.jshield.runtime.CompressedInputStream", true);

            // extract out the files that constitute the installation
            installOffset = Long.parseLong(installCodeOffset);
            installMe.seek(installOffset);
            installLen = installMe.readInt();
            
            DataInputStream               dstream;
            // A fresh stream skips the section's 4-byte length prefix so the decompressor starts
            // at the compressed data.
            FileInputStream fis = new FileInputStream(actualPath);
            fis.skip(installOffset+4);
            dstream = new DataInputStream(decompressStream(fis));
            // The decompressed data holds a class count, name/length/bytes entries, then four UTF
            // strings in fixed order.
            int classCount = dstream.readInt();
            message("Extracting installation code");
            for (int i=0; i<classCount; i++) {
                String            key = dstream.readUTF();
                byte[]            data = new byte[dstream.readInt()];
                dstream.readFully(data);
                classCode.put(key, data);
                message(".");
            }
            _appName = dstream.readUTF();
            _compName = dstream.readUTF();
            _compURL = dstream.readUTF();
            _copyright = dstream.readUTF();
            message("done\n");
            dstream.close();
            
            // Establish the InfoContainer from the install information
            infoOffset = Long.parseLong(infoDataOffset);
            // After the skip, readInt consumes the length prefix, leaving the stream at the
            // compressed info data.
            infoStream.skip(infoOffset);
            infoLen = readInt(infoStream);
            
            // The info container is set up only when install.dir was not given on the command
            // line.
            if (System.getProperty("install.dir", null) == null) {
                if (!initiateGUI(infoStream)) {
                    bail();
                }
            }
            // close out infoStream... we are past that
            infoStream.close();
            
            // Establish the ActionContainer and the ArchiveContainer from
            // the action stream and archive stream.
            if (!primeActions(actionStream, archiveStream)) {
                bail();
            }
            
            // open up the dialog or proceed with the installation.
            if (System.getProperty("install.dir", null) != null) {
                // Console mode: actions run immediately and a false result ends the process
                // through bail.
                if (!executeActions()) {
                    bail();
                }    
                message("Installation is complete.\n");
            } else {
                // Without install.dir the action container is primed but not run here.
                showGUI();
            }
        } catch (Throwable t) {
            // Any failure during extraction, including class loading and decompression, ends the
            // process.
            err("Sorry, could not extract this archive");
            t.printStackTrace();
            bail();
        }
    }
    
    private void showGUI() {

        // A null from toString means the UI could not be shown, so the user is pointed at console
        // mode and the process exits.
        if (infoContainer.toString() == null) {
            err("Sorry, could not display UI. Try installing in console mode");
            err(getClass().getName()+ " -o <path to installation directory>");
            bail();
        }
    }
    
    private boolean initiateGUI(final FileInputStream infoStream) 
    throws IllegalAccessException, InstantiationException,
            ClassNotFoundException, IOException {
        Class      infoClass;
        Object     args[];
        
        // Bring in InfoContainer
        infoClass = loadClass(
                    "installshield.jshield.runtime.InfoContainer",true);
        infoContainer = infoClass.newInstance();
        args = new Object[2];
        // The info stream is already past its length prefix, so it goes straight to the
        // decompressor together with this loader.
        args[0] = decompressStream(infoStream);
        args[1] = this;
        
        return infoContainer.equals(args);
    }
    
    private boolean primeActions(
            FileInputStream actionStream,
            FileInputStream archiveStream)
    throws IOException, ClassNotFoundException,
           InstantiationException, IllegalAccessException {
        Class     actionClass;
        Object    args[];
        
        // Bring in the action container
        actionClass = loadClass(
                "installshield.jshield.runtime.ActionContainer",true);
        actionContainer = actionClass.newInstance();
        args = new Object[3];
        // Each stream skips its section offset plus 4 to pass the length prefix before
        // decompression.
        actionStream.skip(Long.parseLong(actionDataOffset) + 4);
        args[0] = decompressStream(actionStream);
        archiveStream.skip(Long.parseLong(archiveDataOffset) + 4);
        args[1] = decompressStream(archiveStream);
        args[2] = this;

        // The container receives the action data, the archive data and this loader through equals;
        // its result decides whether priming succeeded.
        return actionContainer.equals(args);
    }
    
    public boolean executeActions() {

        // toString on the action container performs the actions; null is treated as failure.
        if (actionContainer.toString() != null) {
            String installDir = System.getProperty("install.dir") 
                    + File.separator;
            if (installDir == null) {
                err("Internal error: Installation directory not found");
                err("Uninstall files not created");
                return false;
            }
            File idb = new File(installDir+"install.idb");
            // The uninstaller is written only if the actions left an install.idb file in the
            // target directory.
            if (!idb.exists()) {
                err("Failed to find installation database");
                err("Uninstall files not created");
                return false;
            }
            RandomAccessFile uidb;	
            
            // create a self extracting uninstaller
            try {
                uidb = new RandomAccessFile(installDir+"uninstall.class", "rw");
                byte                       rawBytes[];
                rawBytes = (byte[]) classCode.get("uninstall");
                // The bundled uninstall class bytes are written without their last 4 bytes, which
                // are replaced by the total trailer length on the next line.
                uidb.write(rawBytes,0, rawBytes.length-4);
                // Example: decompLen 100, installLen 200 and infoLen 50 give 354, matching the
                // bytes copied below: 104 for the decompressor section with its prefix, then the
                // other two sections without theirs.
                uidb.writeInt(decompLen + 4 + installLen + infoLen);
                installMe.seek(decompOffset);
                copyBytes(installMe, uidb, decompLen + 4);
                installMe.seek(installOffset + 4);
                copyBytes(installMe, uidb, installLen);
                installMe.seek(infoOffset + 4);
                copyBytes(installMe, uidb, infoLen);
                // installMe is closed here, so no section reads may follow this point.
                installMe.close();
                uidb.close();
            } catch (IOException ee) {
                err("Failed to create uninstaller " + ee);
                return false;
            }

            String path = System.getProperty("install.dir");
            // install.dir may or may not end with a separator, so one is added only when missing.
            if (!path.endsWith(File.separator))
                path += File.separator;
            path += "jinst__.inf";
            File addReg = new File(path);
            // A jinst__.inf file left by the actions is handed to addWinReg and then deleted,
            // whether or not registration succeeded.
            if (addReg.exists()) {
                addWinReg(path);
                addReg.delete();
            }
            return true;
        }
        return false;
    }
    
    private void addWinReg(String path) {
        // add control panel entry
        boolean success = false;
        try {
            String src[] = {
                null, null, 
                "Install", "132", path
            };
            // The command and entry point are chosen by the os.name prefix; the remaining
            // arguments are the same in both cases.
            if (System.getProperty("os.name").startsWith("Windows 95")) {
                src[0] = "RunDll";
                src[1] = "setupx.dll,InstallHinfSection";
            } else {
                src[0] = "RunDll32";
                src[1] = "setupapi.dll,InstallHinfSection";
            }
            Process p = Runtime.getRuntime().exec(src);
            // Only a zero exit status counts as success; a non-zero status or an exception leads
            // to the manual uninstall hint.
            if (p.waitFor() == 0)
                success = true;
        } catch (Exception ee) {
            err ("Failed to add Control panel entry: " + ee);
        }
        if (!success)
            err ("Please run ``java uninstall'' to uninstall");


    }
    
    //============== Utilities ===========================================
    private static byte       copyBuffer[] = new byte[1024];
    
    /**
     * Copies in chunks of at most 1024 bytes: a length of 2500 moves 1024, 1024, then 452;
     * readFully throws if the source ends early.
     */
    private static final void copyBytes(DataInput from, DataOutput to, int length)
    throws IOException { 
        int                   copyLen;
        while (length > 0) {
            copyLen = length > copyBuffer.length ? copyBuffer.length : length;
            from.readFully(copyBuffer, 0, copyLen);
            to.write(copyBuffer, 0, copyLen);
            length -= copyLen;
        }
    }
    
    /**
     * Prints without a newline and flushes, so the progress dots appear as each class is
     * extracted.
     */
    static void message(String msg) {
        System.out.print(msg);    
        System.out.flush();
    }
    
    public void err(String msg){
        System.err.println(msg);
    }
    
    /**
     * Exits with status 1, so no code after a bail call in the constructor runs.
     */
    static void bail() {
        System.err.println("**ERROR failed to install");
        System.exit(1);
    }
    
    public static void main(String[] args) {

          // All work happens in the constructor.
          new SiteEater10_install(args);
         
    }    

    /**
     * Locate a class along the class path.
     * @param className has the form of a java fully-qualified class name.
     * @return the path to file holding the class's bits.
     */
    private String whereIs(String className) throws FileNotFoundException {
        Properties            props = System.getProperties();
        String                cp = props.getProperty("java.class.path");

        // Directory entries on the class path are searched first, each with any trailing separator
        // stripped; entries that are not directories are skipped.
        StringTokenizer       st = new StringTokenizer(cp, File.pathSeparator);
        String                classFilename = className + ".class";
        String                directory;
        File                  dir;
        
        while (st.hasMoreElements()) {
            directory = st.nextToken();
            
            if (directory.endsWith(File.separator))
                directory = directory.substring(0,directory.length()-1);
            
            dir = new File(directory);
            if (dir.isDirectory()) {
                dir = new File(dir, classFilename);
                if (dir.exists())
                    return directory+File.separator+classFilename;
            }
        }
        // The current directory is tried only after the class path, then the class.location
        // property, before giving up.
        if (new File(classFilename).exists())
            // only do this at the end to let the command lines keep
            // determining behavior.
            return classFilename;
        String                loc;
        if ((loc = System.getProperty("class.location", null)) != null)
            return loc;
        throw new FileNotFoundException("Did not find "+className+".class");
    }
    
    /**
     * Holds an object for the bundled classes to store and fetch later; this class never reads it.
     */
    public Object getContext() {
        return (opaque);
    }
    public void setContext(Object context) {
        opaque = context;
    }
    
    /**
     * These strings come from the end of the install section and stay null until the constructor
     * has read them.
     */
    public String appName() { return _appName; }
    public String compName() { return _compName; }
    public String compURL() { return _compURL; }
    public String copyright() { return _copyright; }
        
    
    private Object opaque;
    
    private static final int readInt(InputStream in)throws IOException{
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        // read returns -1 at end of stream, so OR-ing the four results is negative if any byte is
        // missing.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        // Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
}
