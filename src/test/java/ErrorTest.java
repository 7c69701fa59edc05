/*
 * Checks that a chapter file or tile sheet cut to half its length gives the error screen, gameMode
 * 15, and that SOFT_RIGHT leaves it for the title, gameMode 11. The game runs from
 * target/cut-short, a copy of target/classes made before the tests and deleted after them, so the
 * build output is never cut. Each cut file is restored from its .whole copy in a finally block.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A chapter file or a sheet cut short gives the error screen, and R the title. */
public class ErrorTest {
    private static File classes;

    @BeforeClass
    public static void start() throws Exception {
        classes = new File("target/cut-short");
        copy(new File("target/classes"), classes);
        Phone.start(classes.getPath());
    }

    @AfterClass
    public static void clean() {
        delete(classes);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
            return;
        }
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the file, and 0 only for an empty buffer, so the > 0 test
        // ends the copy.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; the contents go first
        // because File.delete fails on a directory that is not empty.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Cuts the resource in half, starts a new game, and leaves the error screen with R. */
    private static void newGameWithHalfOf(String resource) throws Exception {
        File file = new File(classes, resource);
        File whole = new File(classes, resource + ".whole");
        copy(file, whole);
        FileOutputStream out = new FileOutputStream(file);
        // copyOf keeps the first length / 2 bytes, e.g. 1001 of a 2003-byte file. The SpriteSheet
        // constructor reads every frame's PNG bytes with readFully, so a cut sheet ends early
        // there.
        out.write(java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(whole.toPath()), (int) whole.length() / 2));
        out.close();
        try {
            Phone.press(Phone.FIRE);
            Phone.await("gameMode", 15, 10000);
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(11, Phone.number("gameMode"));
        } finally {
            copy(whole, file);
        }
    }

    @Test
    public void chapterFileCutShort() throws Exception {
        newGameWithHalfOf("m0.png");
    }

    @Test
    public void tileSheetCutShort() throws Exception {
        newGameWithHalfOf("map0.png");
    }
}
