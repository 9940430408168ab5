/*
 * Builds one installer class file from compiled classes and an install folder. main fills five
 * sections in order: the decompressor class record, left raw, then four deflated ones holding the
 * other runtime classes, the packed uninstaller and four product strings; the info text and
 * default folder; the file paths with their sizes; and the files' bytes back to back. The sections
 * are laid end to end, each after an int giving its size, and pack appends that blob as one extra
 * class attribute to SiteEater10_install.class. Before that, pack overwrites the installer's
 * offset constants with the position of each section's size int.
 */
package installshield.jshield;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Packs the runtime, the uninstaller, the install information, the
 * actions and the files to install into SiteEater10_install.class.
 * Usage: Builder classesDir installDir outputDir
 */
public class Builder {

    /**
     * The decompressor is the one runtime class kept out of the code section and stored
     * uncompressed in the first one.
     */
    static final String
        runtime      = "installshield.jshield.runtime.",
        decompressor = runtime + "CompressedInputStream";

    // The installer's offset constants, in the order of their sections
    static final String[] offsetNames = {
        "decompressorOffset", "installCodeOffset", "infoDataOffset",
        "actionDataOffset", "archiveDataOffset"
    };

    public static void main(String[] args) throws Exception {
        File            classes = new File(args[0]),
                        install = new File(args[1]),
                        output  = new File(args[2]);
        Properties      props = new Properties();
        FileInputStream in = new FileInputStream(new File(install, "install.properties"));
        props.load(in);
        in.close();

        ByteArrayOutputStream parts[] = new ByteArrayOutputStream[offsetNames.length];
        for (int i = 0; i < parts.length; i++)
            parts[i] = new ByteArrayOutputStream();
        // Only the first section is written raw; zip deflates the other four, so their buffers
        // hold zlib data that is incomplete until each stream is closed.
        DataOutputStream
            decomp  = new DataOutputStream(parts[0]),
            code    = zip(parts[1]),
            info    = zip(parts[2]),
            actions = zip(parts[3]),
            archive = zip(parts[4]);

        decomp.writeInt(1);
        writeClass(decomp, decompressor, read(classFile(classes, decompressor)));

        // every runtime class but the decompressor, then uninstall
        String   list[] = new File(classes, runtime.replace('.', '/')).list();
        // The count is list.length because the loop skips one entry, the decompressor, and the
        // uninstaller adds one back; every other entry becomes a class record.
        code.writeInt(list.length);
        for (int i = 0; i < list.length; i++) {
            // Strips the six characters of ".class" and prefixes the package, e.g.
            // CompressedInputStream.class gives
            // installshield.jshield.runtime.CompressedInputStream.
            String name = runtime + list[i].substring(0, list[i].length() - 6);
            if (!name.equals(decompressor))
                writeClass(code, name, read(classFile(classes, name)));
        }
        // pack with no data and no patches only adds an empty attribute named after the uninstall
        // class.
        writeClass(code, "uninstall",
                   pack(read(classFile(classes, "uninstall")), new byte[0], new Hashtable()));
        code.writeUTF(props.getProperty("appName"));
        code.writeUTF(props.getProperty("compName"));
        code.writeUTF(props.getProperty("compURL"));
        code.writeUTF(props.getProperty("copyright"));

        info.writeUTF(props.getProperty("info"));
        info.writeUTF(props.getProperty("folder"));

        Vector   paths = new Vector();
        File     files = new File(install, "files");
        collect(files, "", paths);
        // Paths and lengths go to the action section and the bytes alone to the archive, so both
        // are written in the same order for the lengths to split the archive.
        actions.writeInt(paths.size());
        for (int i = 0; i < paths.size(); i++) {
            byte data[] = read(new File(files, (String) paths.elementAt(i)));
            actions.writeUTF((String) paths.elementAt(i));
            actions.writeInt(data.length);
            archive.write(data);
        }
        // Closing finishes each zlib stream in its buffer; the sizes read below would be short
        // otherwise.
        code.close();
        info.close();
        actions.close();
        archive.close();

        // the sections follow the extra attribute's name index and length
        byte                  boot[] = read(classFile(classes, "SiteEater10_install"));
        // The installer class must load in this JVM, since its static offset fields hold the
        // strings that pack replaces.
        Class                 installer = Class.forName("SiteEater10_install");
        Hashtable             offsets = new Hashtable();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream      sections = new DataOutputStream(all);
        for (int i = 0; i < parts.length; i++) {
            // Position of this section's size int in the output, after the class bytes and the
            // attribute's two-byte name index and four-byte length. Nine zeros are prefixed and
            // the last ten digits kept, e.g. a 5000-byte class and nothing written yet give
            // "0000005006".
            String offset = "000000000" + (boot.length + 6 + all.size());
            offsets.put(installer.getField(offsetNames[i]).get(null),
                        offset.substring(offset.length() - 10));
            sections.writeInt(parts[i].size());
            parts[i].writeTo(sections);
        }
        output.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(output, "SiteEater10_install.class"));
        // pack keeps the class bytes the same length, so offsets computed from boot.length still
        // hold in the written file.
        out.write(pack(boot, all.toByteArray(), offsets));
        out.close();
    }

    /**
     * Append one class attribute holding data to a class file, naming it
     * after the class, and replace the CONSTANT_Utf8 values that patches
     * maps with others of the same length.
     */
    static byte[] pack(byte cls[], byte data[], Hashtable patches) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream      out = new DataOutputStream(buffer);
        DataInputStream       in = new DataInputStream(new ByteArrayInputStream(cls));
        // The result is the class followed by the new attribute: a name index placeholder, the
        // data length and the data; the parse below only fills the placeholder and patches bytes
        // in place.
        out.write(cls);
        out.writeShort(0);
        out.writeInt(data.length);
        out.write(data);
        byte                  result[] = buffer.toByteArray();

        // Skips the magic number and minor and major versions to reach constant_pool_count.
        in.skipBytes(8);
        int                   count = in.readUnsignedShort();
        int                   classNames[] = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            if (tag == 1) {
                // Offset of the string's bytes: the position just after the tag plus the two-byte
                // length, e.g. a tag at byte 10 gives 11 + 2 = 13.
                int    at = cls.length - in.available() + 2;
                String patch = (String) patches.get(in.readUTF());
                if (patch != null)
                    System.arraycopy(patch.getBytes("UTF-8"), 0, result, at, patch.length());
            } else if (tag == 7) {
                classNames[i] = in.readUnsignedShort();
            } else if (tag == 5 || tag == 6) {
                // Long and Double entries hold eight bytes and take two pool slots, hence the
                // extra increment.
                in.skipBytes(8);
                i++;
            } else {
                // String, MethodType, Module and Package entries hold two bytes, MethodHandle
                // three, and the remaining kinds four.
                in.skipBytes(tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2
                             : tag == 15 ? 3 : 4);
            }
        }
        in.skipBytes(2);
        int                   name = classNames[in.readUnsignedShort()];
        in.skipBytes(2);
        in.skipBytes(2 * in.readUnsignedShort());
        for (int members = 0; members < 2; members++) {       // fields, methods
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                in.skipBytes(6);
                for (int a = in.readUnsignedShort(); a > 0; a--) {
                    in.skipBytes(2);
                    in.skipBytes(in.readInt());
                }
            }
        }
        // The stream now sits at the class attributes_count, the last table in the file, so
        // raising it by one makes the appended attribute its final entry.
        int                   at = cls.length - in.available();
        int                   attributes = in.readUnsignedShort() + 1;
        result[at] = (byte) (attributes >> 8);
        result[at + 1] = (byte) attributes;
        // The placeholder at the old end of the class gets the Utf8 index of the class name that
        // this_class points to.
        result[cls.length] = (byte) (name >> 8);
        result[cls.length + 1] = (byte) name;
        return result;
    }

    /** Add the paths of the files below dir, prefixed, with / between names. */
    static void collect(File dir, String prefix, Vector paths) {
        // Recurses in the order list returns names and always joins with /, so paths do not depend
        // on the platform separator.
        String list[] = dir.list();
        for (int i = 0; i < list.length; i++) {
            if (new File(dir, list[i]).isDirectory())
                collect(new File(dir, list[i]), prefix + list[i] + "/", paths);
            else
                paths.addElement(prefix + list[i]);
        }
    }

    static byte[] read(File file) throws IOException {
        byte            data[] = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(data);
        in.close();
        return data;
    }

    private static File classFile(File classes, String name) {
        return new File(classes, name.replace('.', '/') + ".class");
    }

    private static DataOutputStream zip(OutputStream out) {
        return new DataOutputStream(new DeflaterOutputStream(out));
    }

    /**
     * Record layout of the decompressor and code sections: UTF name, int length, then the bytes.
     */
    private static void writeClass(DataOutputStream out, String name, byte data[])
    throws IOException {
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
    }
}
