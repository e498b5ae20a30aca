/*
 * Builds and writes an editable text field definition tag. Setters collect the field's bounds,
 * flag bits, and optional font, color, length-limit and layout values. getTagLength and write both
 * test the same has-flags to decide which optional blocks exist: getTagLength sums their sizes in
 * bits and rounds up to bytes, while write emits the character ID, bounds, sixteen flag bits, the
 * optional blocks and the strings. The has-flags must not change between the two calls, or the
 * declared length and the written bytes disagree.
 */
package org.tellanor.flashapi.text;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Map;

import org.tellanor.flashapi.DefinitionTag;
import org.tellanor.flashapi.FlashOutputStream;

public class DefineEditText extends DefinitionTag {
    /**
     * Clamp ranges for the 16-bit fields; 65535 is the largest value an unsigned 16-bit field
     * holds.
     */
    private static final int MIN_MAX_LENGTH = 1;
    private static final int MAX_MAX_LENGTH = 65535;
    private static final int MIN_MARGIN = 1;
    private static final int MAX_MARGIN = 65535;
    private static final int MIN_INDENT = 1;
    private static final int MAX_INDENT = 65535;
    private static final int MIN_LEADING = 1;
    private static final int MAX_LEADING = 65535;
    /**
     * Alignment codes accepted by setAlign and written as one byte in the layout block.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int CENTER = 2;
    public static final int JUSTIFY = 3;
    /**
     * Copied on both set and get, so callers cannot change the bounds through a passed or returned
     * Rectangle.
     */
    private Rectangle bounds = new Rectangle();
    private boolean hasText;
    private boolean wordWrap;
    private boolean multiline;
    private boolean password;
    private boolean readOnly;
    private boolean hasTextColor;
    private boolean hasMaxLength;
    private boolean autoSize;
    private boolean hasLayout;
    private boolean noSelect;
    private boolean hasBorder;
    private boolean HTML;
    private boolean useOutlines;
    private Color textColor = Color.black;
    private int maxLength;
    private int align;
    private int leftMargin;
    private int rightMargin;
    private int indent;
    private int leading;
    private String variableName;
    private String initialText;
    /**
     * fontID and fontHeight are written and remapped only when hasFont is set, and setFontID and
     * setFontHeight do not set it.
     */
    private int fontID;
    private int fontHeight;
    private boolean hasFont;

    public DefineEditText() {	
    }

    public int getTagCode() {
        return 37;
    }

    /**
     * Counts bits and converts to bytes once at the end. The starting 32 bits cover the 16-bit
     * character ID and the 16 flag bits, and the rectangle size is added to the same bit count.
     * Optional blocks add color 32, max length 16, layout 72 (one byte plus four UI16) and font 32
     * (two UI16).
     */
    public long getTagLength() {
        int tl = 32;
        tl += FlashOutputStream.getRectangleLength(this.getBounds());
        if (this.hasTextColor()) {
            tl += 32;
        }
        if (this.hasMaxLength()) {
            tl += 16;
        }
        if (this.hasLayout()) {
            tl += 72;
        }
        if (this.hasFont()) {
            tl += 32;
        }
        // Shift binds looser than +, so this adds (length + 1) * 8 bits, one byte per char plus a
        // terminator; the generated name "det5" adds 40 bits. The call can also create and store
        // the default name.
        tl += this.getVariableName().length()+1 << 3;
        if (this.hasText()) {
            tl += this.getInitialText().length()+1 << 3;
        }

        // Compute tag length
        tl += 7;
        // Adding 7 before the shift rounds up, so 33 bits become 5 bytes rather than 4.
        tl >>= 3;
        return tl;
    }

    /**
     * Field order is fixed: the character ID, the bounds, and the 16 flag bits in this sequence,
     * flushed to a byte boundary. The optional blocks then follow as font, color, max length,
     * layout; this differs from the summing order in getTagLength but gives the same total.
     */
    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        fs.writeUI16(this.getCharacterID());
        fs.writeRectangle(this.getBounds());
        fs.writeUB1(this.hasText());
        fs.writeUB1(this.isWordWrap());
        fs.writeUB1(this.isMultiline());
        fs.writeUB1(this.isPassword());
        fs.writeUB1(this.isReadOnly());
        fs.writeUB1(this.hasTextColor());
        fs.writeUB1(this.hasMaxLength());
        fs.writeUB1(this.hasFont());
        // Constant zero bit that keeps the flag word at the 16 bits getTagLength counts.
        fs.writeUB1(false);
        fs.writeUB1(this.isAutoSize());
        fs.writeUB1(this.hasLayout());
        fs.writeUB1(this.isNoSelect());
        fs.writeUB1(this.hasBorder());
        fs.writeUB1(false);
        fs.writeUB1(this.isHTML());
        fs.writeUB1(this.isUseOutlines());
        // Pads any partial byte so the following UI16 values start byte-aligned.
        fs.flushBuffer();
        if (this.hasFont()) {
            fs.writeUI16(this.getFontID());
            fs.writeUI16(this.getFontHeight());
        }
        if (this.hasTextColor()) {
            // Matches the 32 bits counted for the color in getTagLength.
            fs.writeRGBA(this.getTextColor());
        }
        if (this.hasMaxLength()) {
            fs.writeUI16(this.getMaxLength());
        }
        if (this.hasLayout()) {
            fs.writeUI8(this.getAlign());
            fs.writeUI16(this.getLeftMargin());
            fs.writeUI16(this.getRightMargin());
            fs.writeUI16(this.getIndent());
            fs.writeUI16(this.getLeading());
        }
        // Written even when hasText is false; getVariableName supplies a default if none was set.
        fs.writeString(this.getVariableName());
        if (this.hasText()) {
            fs.writeString(this.getInitialText());
        }
    }

    public void setBounds(Rectangle bounds) {
        this.bounds.setBounds(bounds);
    }

    public Rectangle getBounds() {
        return this.bounds.getBounds();
    }

    public void setHasText(boolean hasText) {
        this.hasText = hasText;
    }

    public boolean hasText() {
        return this.hasText;
    }

    public boolean hasFont() {
        return this.hasFont;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }

    public boolean isWordWrap() {
        return this.wordWrap;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public boolean isMultiline() {
        return this.multiline;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isPassword() {
        return this.password;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public void setHasTextColor(boolean hasTextColor) {
        this.hasTextColor = hasTextColor;
    }

    public boolean hasTextColor() {
        return this.hasTextColor;
    }

    public void setHasMaxLength(boolean hasMaxLength) {
        this.hasMaxLength = hasMaxLength;
    }

    public boolean hasMaxLength() {
        return this.hasMaxLength;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public boolean isAutoSize() {
        return this.autoSize;
    }

    public void setHasLayout(boolean hasLayout) {
        this.hasLayout = hasLayout;
    }

    public boolean hasLayout() {
        return this.hasLayout;
    }

    public void setNoSelect(boolean noSelect) {
        this.noSelect = noSelect;
    }

    public boolean isNoSelect() {
        return this.noSelect;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    public boolean hasBorder() {
        return this.hasBorder;
    }

    public void setHTML(boolean HTML) {
        this.HTML = HTML;
    }

    public boolean isHTML() {
        return this.HTML;
    }

    public void setUseOutlines(boolean useOutlines) {
        this.useOutlines = useOutlines;
    }

    public boolean isUseOutlines() {
        return this.useOutlines;
    }

    /**
     * Also turns on hasTextColor, so any call, even with null (which becomes black), makes write
     * emit the color block.
     */
    public void setTextColor(Color textColor) {
        setHasTextColor(true);
        if (textColor != null) {
            this.textColor = textColor;
        } else {
            this.textColor = Color.black;
        }
    }

    public Color getTextColor() {
        return this.textColor;
    }

    /**
     * Clamps into 1..65535, so 0 becomes 1 and 70000 becomes 65535. It does not set hasMaxLength,
     * which alone decides whether the value is written.
     */
    public void setMaxLength(int maxLength) {
        if (maxLength < MIN_MAX_LENGTH) {
            maxLength = MIN_MAX_LENGTH;
        }
        if (maxLength > MAX_MAX_LENGTH) {
            maxLength = MAX_MAX_LENGTH;
        }
        this.maxLength=maxLength;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Any value outside LEFT..JUSTIFY, such as 4 or -1, falls back to LEFT.
     */
    public void setAlign(int align) {
        if ((align < LEFT) || (align > JUSTIFY)) {
            align = LEFT;
        }
        this.align=align;
    }

    public int getAlign() {
        return this.align;
    }

    /**
     * Uses the same clamp as setMaxLength. Margins, indent and leading are written only when
     * hasLayout is set, and stay 0 if never assigned.
     */
    public void setLeftMargin(int leftMargin) {
        if (leftMargin < MIN_MARGIN) {
            leftMargin = MIN_MARGIN;
        }
        if (leftMargin > MAX_MARGIN) {
            leftMargin = MAX_MARGIN;
        }
        this.leftMargin=leftMargin;
    }

    public int getLeftMargin() {
        return this.leftMargin;
    }

    public void setRightMargin(int rightMargin) {
        if (rightMargin < MIN_MARGIN) {
            rightMargin = MIN_MARGIN;
        }
        if (rightMargin > MAX_MARGIN) {
            rightMargin = MAX_MARGIN;
        }
        this.rightMargin=rightMargin;
    }

    public int getRightMargin() {
        return this.rightMargin;
    }

    public void setIndent(int indent) {
        if (indent < MIN_INDENT) {
            indent = MIN_INDENT;
        }
        if (indent > MAX_INDENT) {
            indent = MAX_INDENT;
        }
        this.indent=indent;
    }

    public int getIndent() {
        return this.indent;
    }

    public void setLeading(int leading) {
        if (leading < MIN_LEADING) {
            leading = MIN_LEADING;
        }
        if (leading > MAX_LEADING) {
            leading = MAX_LEADING;
        }
        this.leading=leading;
    }

    public int getLeading() {
        return this.leading;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    /**
     * On the first call with no name set, builds and stores "det" plus the current character ID,
     * e.g. "det12" for ID 12. Because the name is stored, a later change of ID leaves it as it
     * was.
     */
    public String getVariableName() {
        String result = this.variableName;
        if (result == null) {
            this.variableName = new StringBuffer("det").append(this.getCharacterID()).toString();
            result = this.variableName;
        }
        return result;
    }

    /**
     * Also sets hasText, so getTagLength and write include the initial text string.
     */
    public void setInitialText(String initialText) {
        setHasText(true);
        this.initialText=initialText;
    }
 
    public String getInitialText() {
        return this.initialText;
    }

    public void setHasFont(boolean hasFont) {
        this.hasFont = hasFont;
    }

    public int getFontID() {
        return this.fontID;
    }

    public void setFontID(int fontID) {
        this.fontID=fontID;
    }

    public int getFontHeight() {
        return this.fontHeight;
    }

    public void setFontHeight(int fontHeight) {
        this.fontHeight=fontHeight;
    }

    /**
     * Remaps the tag's own ID through super and, only when hasFont is set, the referenced font ID
     * through the same mapping.
     */
    public void mapCharacterID(Map charMapping) {
        super.mapCharacterID(charMapping);
        if (this.hasFont()) {
            this.setFontID(DefinitionTag.getMappedCharID(charMapping,this.getFontID()));
        }
    }
}
