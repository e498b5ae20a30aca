package org.tellanor.flashapi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.tellanor.flashapi.util.FlashFileListener;

/**
 * This class represents Flash movie. To create a new movie one could use the
 * following code: 
 * 
 * <code>
 * FlashFile movie = new FlashFile(false);
 * movie.setSize(800, 600);
 * movie.setCompressed(false);
 * FlashOutputStream out = new FlashOutputStream(new 
 *   FileOutputStream("Movie.swf"));
 * movie.write(out);
 * out.flush();
 * out.close();
 * </code>
 * 
 * After that movie could be optimized and written to OutputStream. 
 */
public class FlashFile implements TagStorage {

    /**
     * Written as the version byte of the file header unless setVersion changes it.
     */
    static final int DEF_VERSION = 6;
        
    // One pixel is 20 twips (1 twip is 1/1440 of an inch)
    public static final int TWIP_SIZE = 20;

    // To put decimal coordinates to short/long storage we may multiple it 
    // by TWIP_SIZE and divide by 2. (# of halftwips in pixel)
    public static final int HALF_OF_TWIP = TWIP_SIZE / 2;
    
    /** List of FlashFileListeners */
    private transient List listeners = new ArrayList();

    /** List of FlashOptimizers */
    private transient List optimizers = new ArrayList();

    /** List of ProgressListeners */
    private transient List progressListeners;

    /** List of FlashPreprocessors */
    private transient List preprocessors = new ArrayList();

    /** True if this file is compressed */
    private boolean compressed;
    
    /** Flash version of this file*/
    private int version;

    /** Size of this file */
    private Dimension size;
    
    /** Frames per second */
    private double delay;

    /** True if this file is created in "dump" mode */
    private boolean dumpActive;

    /** Next id of Character */
    private int nextCharId;

    /** Next depth */
    private int nextDepth;

    /** Tags Storage */
    private transient TagStorage storage;
    
    /**
     * Creates a default-sized compressed movie in "dump" mode.
     */
    public FlashFile() {
        this(true);
    }

    /**
     * Creates a default-sized compressed movie.
     *
     * @param useDump a dump-mode flag
     */
    public FlashFile(boolean useDump) {
        this(useDump, true);
    }

    /**
     * Creates a default-sized movie. Movie size is 2000x2000 pixels
     * 
     * @param useDump a dump-mode flag
     * @param compressed a compression flag
     */
    public FlashFile(boolean useDump, boolean compressed) {
        // 2000x2000 pixels needs 12 bits per coordinate in the header rectangle: 2000 takes 11
        // bits, plus a sign bit.
        this(useDump, compressed, 2000, 2000);
    }

    /**
     * Creates a new movie with the "dump" mode flag, compression flag and the
     * given size.
     * 
     * @param useDump a dump-mode flag
     * @param compressed a compression flag
     * @param width a width of movie
     * @param height a height of movie
     */
    public FlashFile(boolean useDump, boolean compressed, int width, 
                     int height) {
        // size must exist before setSize updates it in place. setSize notifies listeners, but none
        // are registered yet at this point.
        progressListeners = new ArrayList(1);
        size = new java.awt.Dimension();
        setCompressed(compressed);
        setVersion(DEF_VERSION);
        setSize(width, height);
        setDelay(1.0);
        // Ids and depths both start at 1, so the first getNextCharId and getNextDepth calls each
        // return 1.
        setNextCharId(FlashTag.MIN_CHAR_ID);
        setNextDepth(FlashTag.MIN_DEPTH);
        // dumpActive starts opposite to the flag, so the mode always changes here and builds a
        // storage.
        dumpActive = !useDump;
        setDumpActive(useDump);
    }

    /**
     * Adds the FlashFileListener to this movie.
     *
     * @param listener a listener
     */
    public void addListener(FlashFileListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the FlashFileListener from this movie.
     *
     * @param listener a listener
     */
    public void removeListener(FlashFileListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the FlashOptimizer to this movie.
     *
     * @param optimizer an optimizer
     */
    public void addOptimizer(FlashOptimizer optimizer) {
        optimizers.add(optimizer);
    }

    /**
     * Removes the FlashOptimizer from this movie.
     *
     * @param optimizer an optimizer
     */
    public void removeOptimizer(FlashOptimizer optimizer) {
        optimizers.remove(optimizer);
    }

    /**
     * Adds the FlashPreprocessor to this movie.
     * 
     * @param preprocessor a preprocessor
     */
    public void addPreprocessor(FlashPreprocessor preprocessor) {
        preprocessors.add(preprocessor);
    }

    /**
     * Removes the FlashPreprocessor from this movie.
     * 
     * @param preprocessor a preprocessor
     */
    public void removePreprocessor(FlashPreprocessor preprocessor) {
        preprocessors.remove(preprocessor);
    }
    
    /**
     * Adds the ProgressListener to this movie.
     *
     * @param listener a listener
     */
    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }
    
    /**
     * Notifies a Listener that a new action has started.
     *
     * @param status a status message
     * @param progressAvailable true if this action has progress
     */
    protected void statusChanged(String status, boolean progressAvailable) {
        // Listeners are called in the order they were added, on the calling thread.
        Iterator iter = progressListeners.iterator();
        while (iter.hasNext()) {
            ProgressListener item = (ProgressListener)iter.next();
            item.statusChanged(status, progressAvailable);
        }
    }
    
    /**
     * Notifies a Listener that a current progress has been changed.
     *
     * @param position a current position
     * @param maximum maximum position
     */
    protected void progressChanged(int position, int maximum) {
        Iterator iter = progressListeners.iterator();
        while (iter.hasNext()) {
            ProgressListener item = (ProgressListener)iter.next();
            item.progressChanged(position, maximum);
        }
    }
    
    /**
     * Returns the next ID of Character.
     *
     * @return the ID
     */
    public int getNextCharId() {
        // Post-increment: returns the current id and then advances, so getLastCharId afterwards
        // returns the same value.
        return nextCharId++;
    }
    
    /**
     * Returns the last assigned ID of Character.
     *
     * @return the ID
     */
    public int getLastCharId() {
        // Before any id is handed out, this is MIN_CHAR_ID - 1, that is 0.
        return nextCharId - 1;
    }

    /**
     * Sets the next ID of Character.
     *
     * @param nextCharId the next ID of Character
     */
    protected void setNextCharId(int nextCharId) {
        // Setting a value below ids already handed out makes later calls return those ids again.
        this.nextCharId = nextCharId;
    }

    /**
     * Returns the next depth.
     *
     * @return the next depth
     */
    public int getNextDepth() {
        // Post-increment: returns the current depth and then advances, so getLastDepth afterwards
        // returns the same value.
        return nextDepth++;
    }

    /**
     * Returns the last assigned depth.
     *
     * @return the last assigned depth
     */
    public int getLastDepth() {
        // Before any depth is handed out, this is MIN_DEPTH - 1, that is 0.
        return nextDepth - 1;
    }

    /**
     * Sets the next depth.
     *
     * @param nextDepth the next depth
     */
    protected void setNextDepth(int nextDepth) {
        this.nextDepth = nextDepth;
    }
    
    /**
     * Returns the number of all tags including stored in dump file. It returns
     * the total number of tags in entire movie.
     *
     * @return the number of tags in the movie
     */
    public int getTagCount() {
        return storage.getTagCount();
    }

    /**
     * Activates or deactivates the "dump" mode. If "dump" mode 
     * activates, tags are relocated to a file storage, if "dump" mode
     * deactivates, they are relocated to a memory storage.
     *
     * @param dumpActive a flag indicates if we should move tags from memory
     * to file or vice versa
     */
    public void setDumpActive(boolean dumpActive) {
        // The storage is rebuilt only when the mode really changes, and the new storage is built
        // from the current one.
        if (this.dumpActive != dumpActive) {
            this.dumpActive = dumpActive;
            storage = this.dumpActive ? new FileTagStorage(storage) :
                                        new MemoryTagStorage(storage);
            // Requests a collection so the old storage can be freed. The JVM may ignore the
            // request.
            System.gc();
        }
    }

    /**
     * Checks if dump mode is activated.
     *
     * @return true if dump mode is activated
     */
    public boolean getDumpActive() {
        return dumpActive;
    }
   
    /**
     * Sets the compression mode of the file. Compression is made by the
     * Deflate algorithm.
     *
     * @param compressed the compression flag
     */
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Returns the compression state of the file.
     *
     * @return true if compression is made, otherwize false
     */
    public boolean isCompressed() {                       
        return compressed;
    }
    
    /**
     * Returns the Flash version of the file.
     *
     * @return the Flash version of the file
     */    
    public int getVersion() {
        return version;
    }
    
    /**
     * Sets the Flash version of the file.
     *
     * @param version the Flash version of the file
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Sets the size of the movie.
     *
     * @param w a width of the movie in pixels
     * @param h a height of the movie in pixels
     */
    public void setSize(int w, int h) {
        // The Dimension is updated in place, and listeners are told only after the new size is
        // stored.
        size.setSize(w, h);
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            FlashFileListener item = (FlashFileListener)iter.next();
            item.frameSizeChanged(w, h);
        }
    }

    /**
     * Sets the size of the movie.
     *
     * @param size a size of the movie
     */
    public void setSize(Dimension size) {
        setSize(size.width, size.height);
    }

    /**
     * Returns the size of the movie.
     *
     * @return a size of the movie
     */
    public Dimension getSize() {
        // Dimension.getSize returns a new object, so callers cannot change the movie size through
        // it.
        return size.getSize();
    }    

    /**
     * Sets the delay between frames.
     *
     * @param fps a number of frames per second
     */
    public void setDelay(double fps) {
        // Despite the name, the value is frames per second. writeTags encodes it in the header.
        delay = fps;
    }

    /**
     * Returns the delay between frames.
     *
     * @return a delay between frames
     */
    public double getDelay() {
        return delay;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods

    /** 
     * Adds a new tag to this movie.
     *
     * @param tag a tag
     */
    public void addTag(FlashTag tag) {
        // Listeners hear about a ShowFrame before it is added to the storage.
        if (tag instanceof ShowFrame) {
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                FlashFileListener item = (FlashFileListener)iter.next();
                item.showingFrame();
            }
        }
        storage.addTag(tag);
    }

    /**
     * Returns an iterator of tags in this movie.
     *
     * @return an iterator of tags
     */
    public Iterator iterator() {
        return storage.iterator();
    }
        
    /**
     * Writes the flash-file to the OutputStream. OutputStream
     * should be closed by the calling method.
     *
     * @param out an output stream to write to
     * @throws IOException if an I/O error occurred
     */
    public void write(OutputStream out) 
        throws IOException {
        
        // Order of steps: listeners, then optimizers, then preprocessors. Tags that listeners add
        // in beforeWrite still pass through the optimizers, and preprocessors see the optimized
        // storage.
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            FlashFileListener item = (FlashFileListener)iter.next();
            item.beforeWrite();
        }
        optimize();
        preprocess();
        // The caller's stream is wrapped but not closed here. The caller closes it.
        writeInternal(new FlashOutputStream(out));
    }    

    /**
     * Creates and returns a new storage.
     *
     * @return a storage
     */    
    public TagStorage createStorage() {
        return storage.createStorage();
    }
    
    /**
     * Processes this storage with registered preprocessors.
     */
    public void preprocess() {
        // Preprocessors run in registration order, and each one receives the storage returned by
        // the one before. setStorage cleans every storage that gets replaced.
        Iterator iter = preprocessors.iterator();
        while (iter.hasNext()) {
            FlashPreprocessor preprocessor = 
                (FlashPreprocessor)iter.next();
            setStorage(preprocessor.processStorage(storage));
        }
    }
            
    /**
     * Runs every tag through the optimizers in registration order and collects the results into a
     * fresh storage, which then replaces the current one. With no optimizers, the tags are copied
     * unchanged.
     */
    public void optimize() {
        TagStorage storage = createStorage();
        Iterator iter = iterator();
        while (iter.hasNext()) {
            FlashTag tag = (FlashTag)iter.next();
            // One tag may become many. Each optimizer's output list is the next optimizer's input,
            // and an empty list drops the tag.
            List tags = new ArrayList();
            tags.add(tag);
            // For each optimizer do optimization.
            Iterator iterOpt = optimizers.iterator();
            while (iterOpt.hasNext()) {
                FlashOptimizer item = (FlashOptimizer)iterOpt.next();
                // The copy is needed because tags is cleared and refilled while optTags is still
                // being read.
                List optTags = new ArrayList(tags);
                tags.clear();
                Iterator tagIter = optTags.iterator();
                while (tagIter.hasNext()) {
                    FlashTag subtag = (FlashTag)tagIter.next();
                    tags.addAll(item.processTag(subtag));
                }
            }
            Iterator tagIter = tags.iterator();
            while (tagIter.hasNext()) {
                FlashTag subtag = (FlashTag)tagIter.next();
                storage.addTag(subtag); 
            }
        }
        // The old storage is cleaned only after the loop, because its iterator is in use until
        // then.
        setStorage(storage);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Internal methods
    
    /**
     * Writes all tags.
     *
     * @param stream an output stream
     * @exception IOException if I/O error occurred
     */
    private void writeTags(FlashOutputStream stream) 
        throws IOException {

        // Frame size, frame rate and frame count
        Rectangle rect = new Rectangle(getSize());
        // The rectangle sits at the origin and uses the size values as given, with no twip scaling
        // here.
        stream.writeRectangle(rect);
        // The cast applies after the multiply, so the fraction is kept in the low byte.
        stream.writeUI16((int)(delay * 256));
        // The frame count comes from the storage, which by now holds the EndTag added by
        // writeInternal.
        stream.writeUI16(getFrameCount());

        Iterator iter = iterator();
        while (iter.hasNext()) {
            FlashTag tag = (FlashTag)iter.next();
            tag.write(stream);
            // Each tag ends byte-aligned, with leftover bits zero-padded before the next tag
            // header.
            stream.flushBuffer();
        }
    }

    /**
     * Writes the flash file header.
     *
     * @param stream an output stream
     * @param dataSize a data length of the flash file
     * @exception IOException if I/O error occurred
     */
    private void writeHeader(FlashOutputStream stream, long dataSize) 
        throws IOException {

        // The header is 8 bytes: 3 signature, 1 version, 4 length. The length counts these 8 bytes
        // plus the uncompressed tag bytes, even when the body is deflated.
        if (isCompressed()) {
            // C for compressed
            stream.writeUI8('C');
        } else {
            // F for uncompressed
            stream.writeUI8('F');
        }
        // Signature - WS
        stream.writeUI8('W');
        stream.writeUI8('S');

        // Version
        stream.writeUI8(getVersion());
        
        // Data length
        stream.writeUI32(dataSize + 8);
    }

    /**
     * Writes the flash file.
     *
     * @param stream an output stream
     * @exception IOException if I/O error occurred
     */
    private void writeInternal(FlashOutputStream stream) 
        throws IOException {

        // The EndTag is added to the storage itself, so it stays after write returns, and every
        // write adds another one.
        addTag(new EndTag());
        // Tags are buffered to know the data length for the header
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Tags go to memory first because the header needs their total length.
        FlashOutputStream buf = new FlashOutputStream(baos);
        try {
            writeTags(buf);
            buf.flushBuffer();
            buf.flush();
            // baos.size() counts the frame rectangle, frame rate, frame count and all tags, but
            // not the 8 header bytes.
            writeHeader(stream, baos.size());
            if (isCompressed()) {
                // Only the bytes after the header are deflated, and the header stays plain. With
                // nowrap set to false, the body carries a zlib header and checksum.
                Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, 
                                                 false);
                DeflaterOutputStream out = 
                    new DeflaterOutputStream(stream, deflater);
                try {
                    baos.writeTo(out);
                    // finish writes the remaining compressed data without closing the caller's stream.
                    out.finish();
                    out.flush();
                } finally {
                    deflater.end();
                }
            } else {
                OutputStream out = stream;
                baos.writeTo(out);
                out.flush();
            }
        } finally {
            // Closes only the in-memory stream. The caller's stream stays open.
            buf.close();                                             
        }
    }

    /**
     * Returns a number of frames in the movie.
     *
     * @return a count of frames
     */
    public int getFrameCount() {
        return storage.getFrameCount();
    }    

    /**
     * Adds ShowFrame tag to this movie.
     *
     * @exception IOException if an I/O error occurs.
     */
    public void showFrame() 
        throws IOException {

        addTag(new ShowFrame());
    }

    /**
     * Sets the background color.
     *
     * @param color a color.
     *
     * @exception IOException if an I/O error occurs.
     */
    public void setBackground(Color color)
        throws IOException {

        addTag(new SetBackgroundColor(color));
    }    

    /**
     * Returns a total number of characters in the movie.
     *
     * @return character count in the movie. 
     */
    public int getCharacterCount() {
        return storage.getCharacterCount();
    }

    public void clean() {
        storage.clean();
        System.gc();
    }
    
    public Map getCharacterMap() {
        return storage.getCharacterMap();
    }
    
    public Map getDepthMap() {
        return storage.getDepthMap();
    }
    
    public void copyFrom(TagStorage storage) {
        // Copies into the current storage rather than replacing it.
        this.storage.copyFrom(storage);
    }
    
    protected void setStorage(TagStorage storage) {
        // The outgoing storage is cleaned before it is replaced, so callers must not keep using
        // it.
        this.storage.clean();
        this.storage = storage;
    }

    public Set getShapeSet() {
        return storage.getShapeSet();
    }    
}
