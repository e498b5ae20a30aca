/*
 * Builds small SWF movies in memory through FlashFile and reads the written bytes back with
 * SwfReader, which checks the header and returns the tag codes in order. The helper place draws
 * one closed outline into a shape, gives the shape the file's next character id, and adds its
 * definition followed by a placement at a fresh depth. The first test spreads two shapes over two
 * frames and lets a ShapeGluer preprocessor run during write. The second writes a movie built with
 * false as the first constructor flag.
 */
package org.tellanor.flashapi;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.tellanor.flashapi.shapes.DefineShape;
import org.tellanor.flashapi.shapes.FillStyle;
import org.tellanor.flashapi.shapes.LineStyle;
import org.tellanor.flashapi.shapes.ShapeWithStyle;
import org.tellanor.flashapi.shapes.StyleChangeRecord;
import org.tellanor.flashapi.text.DefineFontInfo2;

public class FlashFileTest {

    /** Draws a closed outline with the given styles into the shape, defines and places it. */
    private static void place(FlashFile file, DefineShape shape, int state, int fill, int line) {
        ShapeWithStyle s = shape.getShape();
        // The move-to flag is ORed into the caller's style state, so the pen starts at (20, 20)
        // with the chosen fill and line indexes; the outline then runs right, curves back and
        // returns to the start, which closes it.
        s.changeStyle(state | StyleChangeRecord.STATE_MOVE_TO, 20, 20, fill, 0, line);
        s.lineTo(400, 20);
        s.curveTo(20, 400, 400, 400);
        s.lineTo(20, 20);
        // The id must be set before the definition is added and before PlaceObject reads it back;
        // each call takes a new id and a new depth.
        shape.setCharacterID(file.getNextCharId());
        file.addTag(shape);
        file.addTag(new PlaceObject(shape.getCharacterID(), file.getNextDepth()));
    }

    /** A filled shape in both frames and a line in the first only stay two glued shapes. */
    @Test
    public void writesGluedShapesAndFrames() throws IOException {
        FlashFile file = new FlashFile(true, false);
        DefineShape filled = new DefineShape(DefineShape.DEFINE_SHAPE3);
        FillStyle red = new FillStyle(FillStyle.SOLID);
        red.setColor(Color.red);
        int fill = filled.getShape().getStyle().getFillStyles().addFillStyle(red);
        place(file, filled, StyleChangeRecord.STATE_FILL_STYLE0, fill, 0);
        DefineShape line = new DefineShape(DefineShape.DEFINE_SHAPE3);
        int style = line.getShape().getStyle().getLineStyles().addLineStyle(new LineStyle());
        place(file, line, StyleChangeRecord.STATE_LINE_STYLE, 0, style);
        file.showFrame();
        // Removes whatever sits at the last depth handed out, the line shape, so the second frame
        // keeps only the filled shape.
        file.addTag(new RemoveObject2(file.getLastDepth()));
        file.showFrame();
        file.addPreprocessor(new ShapeGluer());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            file.write(out);
        } finally {
            // clean sits in the finally block, so it is called whether write succeeds or throws.
            file.clean();
        }
        List tags = SwfReader.tags(out.toByteArray(), "FWS", FlashFile.DEF_VERSION);
        // Tag code 32 must occur twice, once for each shape defined, and the two showFrame calls
        // must give two frame tags.
        assertEquals(2, Collections.frequency(tags, new Integer(32)));
        assertEquals(2, Collections.frequency(tags, new Integer(FlashTag.TAG_SHOW_FRAME)));
    }

    /** A movie that keeps its tags in memory rather than in a dump writes them too, each once. */
    @Test
    public void writesWithoutDump() throws IOException {
        FlashFile file = new FlashFile(false, false);
        DefineFontInfo2 info = new DefineFontInfo2();
        info.setFontName("Arial");
        file.addTag(info);
        file.showFrame();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        file.write(out);
        List tags = SwfReader.tags(out.toByteArray(), "FWS", FlashFile.DEF_VERSION);
        // The tags come out in the order they were added, with the end code 0 last, which
        // SwfReader also requires.
        assertEquals(Arrays.asList(new Integer(62), new Integer(FlashTag.TAG_SHOW_FRAME), new Integer(0)), tags);
    }
}
