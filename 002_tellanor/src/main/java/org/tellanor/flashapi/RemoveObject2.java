package org.tellanor.flashapi;

import java.io.IOException;

/**
 * The "RemoveObject2" tag removes a character from the display list. This
 * tag is very similar to <code>RemoveObject</code> tag, except that only
 * the depth field is specified.
 *
 * @see RemoveObject
 */
public class RemoveObject2 extends RemoveObject {
    public RemoveObject2(int depth) {
        super(depth);
    }

    /**
     * super.write emits the tag header, and the class check in RemoveObject skips its body.
     */
    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        fs.writeUI16(getDepth());
    }

    public int getTagCode() {
        return 28;
    }

    public long getTagLength() {
        // 2 bytes, the UI16 depth only. The inherited characterID is never written.
        return 2;
    }
}
