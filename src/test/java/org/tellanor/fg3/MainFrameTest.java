package org.tellanor.fg3;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tellanor.flashapi.SwfReader;

/**
 * Presses the buttons of Flash Generator 3. The program's paths are plain file names in the
 * working folder here.
 */
public class MainFrameTest {

    private static final File IMAGE = new File("E:\\projects\\images\\zipsfx.gif");
    private static final File SWF = new File("E:\\Temp\\fg3.swf");
    private static boolean placed;
    private static MainFrame frame;

    @BeforeClass
    public static void open() throws IOException {
        placed = !IMAGE.exists();
        if (placed) {
            Files.copy(new File("src/main/resources/fg3/zipsfx.gif").toPath(), IMAGE.toPath());
        }
        frame = new MainFrame();
    }

    @AfterClass
    public static void close() {
        frame.dispose();
        if (placed) {
            IMAGE.delete();
        }
    }

    @After
    public void deleteMovie() {
        SWF.delete();
    }

    private static byte[] press(String text) throws IOException {
        Component[] components = frame.getContentPane().getComponents();
        for (int i = 0; i < components.length; i++) {
            if (text.equals(((JButton)components[i]).getText())) {
                ((JButton)components[i]).doClick(0);
            }
        }
        return Files.readAllBytes(SWF.toPath());
    }

    /** One frame: the texture's bitmap and one glued shape (definitions first), background, placing. */
    @Test
    public void startWritesCompressedDrawing() throws IOException {
        List tags = SwfReader.tags(press("Start"), "CWS", 6);
        assertEquals(Arrays.asList(new Integer[] {new Integer(36), new Integer(32), new Integer(9), new Integer(4),
                                                  new Integer(1), new Integer(0)}), tags);
    }

    /** Without the image the figures keep their plain paint, and the window its buttons. */
    @Test
    public void opensWithoutTheImage() {
        File away = new File(IMAGE.getPath() + ".away");
        IMAGE.renameTo(away);
        MainFrame bare = new MainFrame();
        away.renameTo(IMAGE);
        assertEquals(2, bare.getContentPane().getComponentCount());
        bare.dispose();
    }

    /** Every frame starts blank, so each shows one glued shape of its own. */
    @Test
    public void button1WritesFiveFrames() throws IOException {
        List tags = SwfReader.tags(press("jButton1"), "FWS", 6);
        assertEquals(5, Collections.frequency(tags, new Integer(1)));
        assertEquals(5, Collections.frequency(tags, new Integer(4)));
        assertEquals(5, Collections.frequency(tags, new Integer(32)));
    }
}
