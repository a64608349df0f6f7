// Build step: copies a jar, rewriting package names in its classes' constant pools. By default it unshades the
// kotlin-android-extensions compiler plugin (org/jetbrains/kotlin/com/intellij/ to the com/intellij/ that
// kotlin-maven-plugin's compiler uses); AarPrep also runs it with from=to pairs to move an AAR's old support-library
// references to their androidx names.
// Usage: java Unshade.java in.jar out.jar [from=to ...]
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;

public class Unshade {
    static String[][] MAP = {
        {"org/jetbrains/kotlin/com/intellij/", "com/intellij/"},
        {"org.jetbrains.kotlin.com.intellij.", "com.intellij."}};

    public static void main(String[] args) throws IOException {
        if (args.length > 2) {
            MAP = new String[args.length - 2][];
            for (int i = 2; i < args.length; i++) MAP[i - 2] = args[i].split("=", 2);
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) data = rewrite(data);
                else if (e.getName().startsWith("META-INF/services/")) data = replace(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static String replace(String s) {
        for (String[] m : MAP) s = s.replace(m[0], m[1]);
        return s;
    }

    // Rewrites the CONSTANT_Utf8 entries of a class file's constant pool; everything after the pool is copied.
    static byte[] rewrite(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length + 256);
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: out.writeUTF(replace(in.readUTF())); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default: throw new IOException("constant pool tag " + tag);
            }
        }
        out.write(in.readAllBytes());
        return bo.toByteArray();
    }
}
