/*
 * Copies a jar entry by entry, rewriting only the constant pool strings of .class entries and
 * passing everything else through unchanged. main drives the zip copy and calls rewrite once per
 * class. rewrite copies the header and re-emits every pool entry with its own tag and width. It
 * then appends all bytes after the pool as they are. Pool indices never move, so the rest of the
 * class still points at the right entries even where a rewritten string got shorter.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;

/**
 * The served kotlin-android-extensions is built for the embeddable compiler, whose IntelliJ classes
 * live under org/jetbrains/kotlin/com/intellij. kotlin-maven-plugin runs the plain compiler, so
 * this copies the jar with those names rewritten to com/intellij in every class's constant pool.
 * Usage: java Unshade.java in.jar out.jar
 */
public class Unshade {
    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                // A fresh entry carrying only the name lets the zip stream compute size and
                // checksum from the bytes written, which differ from the input for rewritten
                // classes.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(e.getName().endsWith(".class") ? rewrite(data) : data);
                out.closeEntry();
            }
        }
    }

    static byte[] rewrite(byte[] cls) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(cls));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());        // magic
        out.writeInt(in.readInt());        // minor, major
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // The pool count is one more than the number of entries, so indices run from 1.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    // Utf8 entries use the same two-byte-length modified UTF-8 as readUTF and
                    // writeUTF; for example Lorg/jetbrains/kotlin/com/intellij/psi/PsiElement;
                    // becomes Lcom/intellij/psi/PsiElement;.
                    out.writeUTF(in.readUTF().replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/")
                            .replace("org.jetbrains.kotlin.com.intellij.", "com.intellij."));
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                case 5: case 6:
                    out.writeLong(in.readLong());
                    // Long and Double entries take two pool slots, so the index skips one.
                    i++;
                    break;
                default:
                    out.writeInt(in.readInt());
            }
        }
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }
}
