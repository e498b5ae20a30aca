/*
 * Parses XML text into a tree of XmlElement objects with a hand-written character scanner.
 * parseXml(String) encodes the text as bytes and hands it to parseXml(InputStream), which buffers
 * all input, decodes it in 8192-char chunks and cuts it into tags between '<' and '>'. parseTag
 * sorts each tag by its first character, parseEl reads the attributes and verifyName checks the
 * names. A stack of open elements links children to parents. A prolog that declares another
 * encoding restarts decoding from the first byte, errors are rethrown as AlovMapException with a
 * line and column from getPos, and warnings in the static messages list are logged.
 */
package org.tellanor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class XmlParser {
    /**
     * Warnings from a parse, such as leftover text after attributes. Each parseXml call replaces
     * this list and logs its entries in finally, and the list keeps the last parse's warnings
     * after it returns.
     */
    public static Vector messages = null;
    /**
     * Offset inside the current decoded chunk, kept static so verifyName can move it forward
     * before throwing and getPos can then report a column near the bad character.
     */
    private static int currentPos = 0;
    private static int counter = 0;

    /**
     * max is an exclusive bound, usually the count of chars the last read put into the buffer
     * rather than its length, so chars left over from an earlier, longer read are not searched.
     */
    public static int indexOf(char[] v, int ch, int fromIndex, int max) {
        for (int i = fromIndex; i < max; i++) {
            if (v[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(StringBuffer v, int ch, int fromIndex, int max) {
        for (int i = fromIndex; i < max; i++) {
            if (v.charAt(i) == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses Character.isWhitespace, so a tab or newline also separates a tag name from its
     * attributes.
     */
    public static int getFirstWhitespace(StringBuffer v, int fromIndex, int max) {
        for (int i = fromIndex; i < max; i++) {
            if (Character.isWhitespace(v.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks for the whole string by matching its first char and then comparing the rest from v[i +
     * 1]; for example, searching "a-->" for "--" returns 1.
     */
    public static int indexOf(char[] v, String ch, int fromIndex, int max) {
        char startCh = ch.charAt(0);
        int max2 = ch.length();
        for (int i = fromIndex; i < max; i++) {
            if (v[i] == startCh) {
                boolean tr = true;
                for (int k = 1; k < max2; k++) {
                    if (v[k + i] != ch.charAt(k)) {
                        tr = false;
                        break;
                    }
                }
                if (tr) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static XmlElement parseXml(String buf) throws AlovMapException {
        // The bytes are ISO-8859-1, which the stream is decoded as unless the prolog declares
        // another encoding.
        ByteArrayInputStream is = new ByteArrayInputStream(buf.getBytes(StandardCharsets.ISO_8859_1));
        return parseXml(is);
    }

    /**
     * Reads all input into memory so the same bytes can be decoded again after an encoding change
     * or for error positions. Returns the last element closed or self-closed, which is the root
     * for a single-root document, and null if no element was closed.
     */
    public static XmlElement parseXml(InputStream is) throws AlovMapException {
        StringBuffer buf = new StringBuffer();
        messages = new Vector();
        XmlElement lastTag = null;
        currentPos = 0;
        int in_pos = 0;
        InputStreamReader in = null;
        String strEnc = "ISO-8859-1";
        ByteArrayInputStream bis = null;
        try {
            int bytesRead;
            Stack stack = new Stack();
            boolean bNotEncoded = true;
            boolean isTagClosed = false;
            boolean isDef = false;
            String defSearch = ">";
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            byte[] bytes = new byte[8192];
            while ((bytesRead = is.read(bytes)) > 0) {
                bos.write(bytes, 0, bytesRead);
            }
            bytes = bos.toByteArray();
            bos = null;
            // A ByteArrayInputStream's mark starts at 0, so the later reset() calls rewind to the
            // first byte.
            bis = new ByteArrayInputStream(bytes);
            in = new InputStreamReader(bis, "ISO-8859-1");
            char[] cbuf = new char[8192];
            StringBuffer buf2 = new StringBuffer();
            // True while scanning text for '<'; false while inside a tag whose '>' has not been
            // reached, with buf holding the tag's text so far across chunks.
            boolean bTagFull = true;
            while ((bytesRead = in.read(cbuf)) > -1) {
                in_pos += bytesRead;
                // Positions are per chunk, while in_pos counts all chars decoded so far, this
                // chunk included; getPos needs both.
                currentPos = 0;
                while (currentPos < bytesRead) {
                    int tag_end;
                    int tag_start = -1;
                    if (bTagFull) {
                        buf.setLength(0);
                        tag_start = indexOf(cbuf, '<', currentPos, bytesRead);
                        isTagClosed = false;

                        // Text before a tag is collected in buf2 as the possible value of the
                        // element that closes next.
                        if (tag_start > currentPos) {
                            buf2.append(cbuf, currentPos, tag_start - currentPos);
                        }

                        if (tag_start == -1) {
                            buf2.append(cbuf, currentPos, bytesRead - currentPos);
                            currentPos = bytesRead;

                        } else if (tag_start == (bytesRead - 1)) {
                            // When '<' is the chunk's last char, the tag is finished in the next
                            // chunk, where tag_start stays -1 and '>' is searched for from offset
                            // 0.
                            bTagFull = false;
                            currentPos = bytesRead;
                        }

                        if (currentPos == bytesRead) continue;
                    }

                    if (tag_start > -1) {
                        currentPos = tag_start + 1;
                    }
                    tag_end = indexOf(cbuf, '>', currentPos, bytesRead);
                    if (tag_end > -1) {

                        buf.append(cbuf, currentPos, tag_end - currentPos);
                        if (buf.length() >= 1) {
                            if (!isDef) {
                                // A "<!--" comment only ends at "-->" and a "<![" section only at
                                // "]>", so a '>' inside their bodies must not end the tag; any
                                // other '!' form ends at its first '>'.
                                switch (buf.charAt(0)) {
                                    case '!':
                                        {
                                            isDef = true;
                                            if (XmlUtils.subBuffer(buf, 1, 3).toString().equals("--")) {
                                                defSearch = "--";
                                            } else if (XmlUtils.subBuffer(buf, 1, 2).toString().equals("[")) {
                                                defSearch = "]";
                                            } else {
                                                isDef = false;
                                            }
                                        }
                                }
                            }
                            // For "<!-- a>b -->" the first '>' gives "!-- a", which does not end
                            // with "--", so the '>' is put back and the scan goes on; the second
                            // '>' gives "!-- a>b --".
                            if (isDef && !buf.toString().endsWith(defSearch)) {
                                bTagFull = false;
                                buf.append('>');
                                currentPos = tag_end + 1;
                                continue;
                            }
                            int max = buf.length() - 1;
                            // A trailing '/' marks a self-closing tag and is removed so it is not
                            // read as part of the name or attributes.
                            if (buf.charAt(max) == '/') {
                                buf = XmlUtils.subBuffer(buf, 0, max);
                                isTagClosed = true;
                            }

                            Object el = parseTag(buf);
                            bTagFull = true;

                            if (el instanceof infoTag) {
                                strEnc = XmlUtils.getString("encoding", (XmlElement) el, "ISO-8859-1");
                                // Restarts only once, guarded by bNotEncoded, so reading the
                                // prolog again under the new charset does not loop. "UTF-8"
                                // becomes Java's alias "UTF8", other names pass through unchanged,
                                // and an unsupported name throws and is reported like a parse
                                // error.
                                if (!strEnc.equals("ISO-8859-1") && bNotEncoded) {
                                    if (strEnc.equals("UTF-8")) {
                                        strEnc = "UTF8";
                                    }
                                    // Re-read the whole input with the declared encoding
                                    bis.reset();
                                    in = new InputStreamReader(bis, strEnc);
                                    buf.setLength(0);
                                    bNotEncoded = false;
                                    // -1 ends the inner loop, so the outer loop starts reading
                                    // again from the first byte through the new reader.
                                    bytesRead = -1;
                                    in_pos = 0;
                                }
                            } else if (el instanceof defTag) {
                                isDef = false;
                                defTag def = (defTag) el;
                                // A declaration with no name gives its CDATA attribute as the
                                // value of the innermost open element; because that value is then
                                // set, closing the element does not overwrite it with the
                                // collected text.
                                if (Strings.isNullOrBlank(def.name)) {  // Добавляем CDATA тэг
                                    String val = (String) def.attributes.get("CDATA");
                                    if (!Strings.isNullOrBlank(val)) {
                                        if (!stack.empty()) {
                                            XmlElement root_ = (XmlElement) stack.peek();
                                            root_.value = val;
                                        }
                                    }
                                }
                            } else if (el instanceof closeTag) {
                                // A close tag must exactly match the tagName of the innermost open
                                // element; a stray or crossed close tag stops the parse.
                                if (stack.empty()) {
                                    throw new AlovMapException("Tag missing with name \"" + ((closeTag) el).name + "\".");
                                }
                                XmlElement root_ = (XmlElement) stack.peek();
                                if (!root_.tagName.equals(((closeTag) el).name)) {
                                    throw new AlovMapException("End tag \"" + ((closeTag) el).name + "\" does not correspond start tag \"" + root_.tagName + "\".");
                                }
                                // Text is kept only for elements without children, trimmed: "<a> x
                                // </a>" gives value "x". Text inside an element that has children
                                // is not stored, and the next open tag clears it.
                                if (root_.children.size() == 0 && buf2.length() > 0) {
                                    if (root_.value == null) {
                                        root_.value = XmlUtils.removeObjs(buf2).trim();
                                    }
                                    buf2 = new StringBuffer();
                                }
                                stack.pop();
                                lastTag = root_;
                            } else {
                                // An open tag throws away the text seen since the last tag.
                                buf2 = new StringBuffer();
                                if (!stack.empty()) {
                                    XmlElement root_ = (XmlElement) stack.peek();
                                    root_.addChild((XmlElement) el);
                                }
                                // Self-closing elements are not pushed, so no close tag is
                                // expected for them.
                                if (!isTagClosed) {
                                    stack.push(el);
                                } else {
                                    lastTag = (XmlElement) el;
                                }
                            }
                            if (tag_end < 0) {
                                currentPos = bytesRead;
                            } else {
                                currentPos = tag_end + 1;
                            }
                        } else {
                            throw new AlovMapException("Empty tag. ");
                        }
                    } else {
                        // No '>' in the rest of the chunk: the partial tag is kept in buf and
                        // finished once the next chunk is read.
                        buf.append(cbuf, currentPos, bytesRead - currentPos);
                        bTagFull = false;
                        currentPos = bytesRead;
                    }
                }
            }
        } catch (Exception e) {
            // Also catches the AlovMapException raised above and adds the position, e.g. "... Line
            // number:2 Column:3 "; the two entries come out in the Hashtable's order, which is not
            // fixed.
            String s = e.getMessage();
            if (bis != null) {
                bis.reset();
                Hashtable positions = getPos(bis, in_pos, currentPos, strEnc);
                Enumeration en = positions.keys();
                while (en.hasMoreElements()) {
                    String k = (String) en.nextElement();
                    Object v = positions.get(k);
                    s += k + v + " ";
                }
            }
            e.printStackTrace();
            throw new AlovMapException(s);
        } finally {
            // Runs whether the parse succeeds or fails, so warnings are logged either way.
            if (messages.size() > 0) {
                for (int i = 0; i < messages.size(); i++) {
                    Log.log(0, (String) messages.elementAt(i));
                }
            }
        }

        return lastTag;
    }

    private static Hashtable getPos(ByteArrayInputStream bis, int pos, int cpos, String strEnc) {
        Hashtable res = new Hashtable();
        int ln = 0;
        try {
            InputStreamReader in = new InputStreamReader(bis, strEnc);
            int prev_pos = 0;
            int g_pos = 0;
            int bytesRead;
            char[] cbuf = new char[8192];
            while ((bytesRead = in.read(cbuf)) > -1) {
                g_pos += bytesRead;
                int cur_pos = 0;
                while (cur_pos < bytesRead) {
                    int i = indexOf(cbuf, '\n', cur_pos, bytesRead);
                    if (i > -1) {
                        ln++;
                        prev_pos = cur_pos;
                        cur_pos = i + 1;
                    } else {
                        cur_pos = bytesRead;
                    }
                    if (g_pos >= pos && cur_pos >= cpos) {
                        res.put("Line number:", new Integer(ln));
                        res.put("Column:", new Integer(cpos - prev_pos + 1));
                        return res;
                    }
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Reads name="value" pairs from buf[start, max), with double quotes only. Ranges under 4 chars
     * are skipped, as the shortest pair a="" is 4 long. For "a x="1" y="2" z" from start 2 it adds
     * x=1 and y=2, then records "Garbage in element a: z" as a warning rather than an error.
     */
    private static void parseEl(XmlElement el, StringBuffer buf, int start, int max) throws AlovMapException {
        int indexOf;
        int end = 0;
        if ((max - start) < 4) {
            return;
        }
        while ((indexOf = indexOf(buf, '=', start, max)) > 0) {
            int i = indexOf(buf, '\"', indexOf, max);
            if (i < 0) {
                throw new AlovMapException("Start quote not found.");
            }
            end = indexOf(buf, '\"', i + 1, max);
            if (end < 0) {
                throw new AlovMapException("End quote not found.");
            }

            String atName = XmlUtils.subBuffer(buf, start, indexOf).toString().trim();
            verifyName(atName, start, false);
            el.addAttribute(atName, XmlUtils.removeObjs(XmlUtils.subBuffer(buf, i + 1, end)));

            // The next '=' search starts after the closing quote, so an '=' inside a value does
            // not start a new attribute.
            start = end + 1;
        }
        if (end >= 0) {
            String garb = XmlUtils.subBuffer(buf, end + 1).toString().trim();
            if (!Strings.isNullOrBlank(garb)) {
                messages.addElement("Garbage in element " + el.tagName + ": " + garb);
            }
        }
    }

    /**
     * Removes everything up to and including the first ':', so "ns:item" becomes "item" and "item"
     * stays as it is.
     */
    public static String getTagName(String s) {
        int i = s.indexOf(':');
        if (i < 0) {
            return s;
        }
        return s.substring(i + 1);
    }

    /**
     * Chooses the tag kind by its first char: '!' declaration, '/' close tag, '?' processing
     * instruction, anything else an element.
     */
    private static Object parseTag(StringBuffer buf) throws AlovMapException {
        int max = buf.length();
        char t = buf.charAt(0);
        String t_name;
        int i;
        switch (t) {
            case '!':
                return defTag.parseBuf(buf, 1);
            case '/':
                // The whole rest of the tag is the name, so whitespace before '>' in a close tag
                // fails verifyName.
                t_name = XmlUtils.subBuffer(buf, 1).toString();
                verifyName(t_name, 1, true);
                closeTag close = new closeTag(t_name);
                return close;
            case '?':
                // Both '?' are removed and max drops by 2, so "?xml version="1.0"?" gives an
                // infoTag named "xml" with the attribute version.
                if (buf.charAt(max - 1) != '?') {
                    throw new AlovMapException("Invalid tag format: <" + XmlUtils.subBuffer(buf, 0, 10).toString() + "...> ");
                }
                buf = XmlUtils.subBuffer(buf, 1, max - 1);
                max -= 2;
                i = getFirstWhitespace(buf, 0, max);

                if (i < 0) {
                    return new infoTag(buf.toString());
                }
                infoTag info = new infoTag(XmlUtils.subBuffer(buf, 0, i).toString());
                parseEl(info, buf, i + 1, max);
                return info;
            default:
                i = getFirstWhitespace(buf, 0, max);
                if (i < 0) {
                    t_name = buf.toString();
                    verifyName(t_name, 0, true);
                    return new XmlElement(getTagName(t_name));
                }
                t_name = XmlUtils.subBuffer(buf, 0, i).toString().trim();
                verifyName(t_name, 0, true);

                XmlElement el = new XmlElement(getTagName(t_name));
                parseEl(el, buf, i + 1, max);
                return el;

        }
    }

    /**
     * The first char must be a letter (Character.isLetter, so any Unicode letter), '_' or ':'; the
     * rest may also be digits, '-' or '.'. Before throwing, currentPos moves by pos, plus the bad
     * char's index when b is set, so getPos points near the offending character.
     */
    private static void verifyName(String name, int pos, boolean b) throws AlovMapException {

        if (name.length() < 1) {
            throw new AlovMapException("Empty name is not allowed. ");
        }
        char c = name.charAt(0);
        if (!Character.isLetter(c) && (c != '_') && (c != ':')) {
            currentPos++;
            throw new AlovMapException("Invalid start character '" + c + "': \"" + name + "\". ");
        }
        char[] cbuf = name.toCharArray();
        int l = cbuf.length;
        for (int i = 0; i < l; i++) {
            c = cbuf[i];
            if (!Character.isLetterOrDigit(c) && (c != '-') && (c != '_') && (c != '.') && (c != ':')) {
                currentPos += pos;
                if (b) {
                    currentPos += i;
                }
                throw new AlovMapException("Invalid character '" + c + "': \"" + name + "\". ");
            }
        }
    }


}
