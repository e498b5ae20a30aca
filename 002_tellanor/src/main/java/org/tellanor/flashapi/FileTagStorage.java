package org.tellanor.flashapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.WriteAbortedException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class for saving the structure of the Flash MovieClip object is being generated.
 * You should call <code>addTag()</code> method for every generated tag.
 *
 * Default implementation of storage that uses a file to cache a MovieClip as its generated
 */
public class FileTagStorage extends AbstractTagStorage {
    
    private static final boolean DEBUG = false;
    
    /** Temporal file name prefix */    
    private static final String TEMP_PREFIX = "FTS";
    
    /** Temporal file name extension */
    private static final String TEMP_SUFFIX = ".fts";

    /** Handle of dump file */
    private transient File dumpFile;
    
    /** Output stream */
    private transient OutputStream output;
    
    /** Object stream for output */
    private transient ObjectOutput objectOutput;
    
    /**
     * Create a new storage.
     * 
     * by default the storage file is created in the system temp directory
     */
    public FileTagStorage() {
        // copyFrom ignores null, so this gives an empty storage.
        this(null);
    }

    /**
     * Create a new storage with the state of another storage.
     *
     * @param storage The storage whose state is to be copied. If the storage
     * is null then new empty storage is created
     */    
    public FileTagStorage(TagStorage storage) {
        try{
            dumpFile = File.createTempFile(TEMP_PREFIX + String.valueOf(hashCode()), TEMP_SUFFIX);
        } catch(IOException ex){
            FlashLog.logMessage("Unable to create the dump file: " + ex.getMessage());
        }

        try {
            // The temp file only reserves a unique name. The appending stream opened next
            // recreates it, and outputNeeded() warns if it still exists.
            dumpFile.delete();
        } catch(SecurityException ex){
            FlashLog.logMessage("Unable to delete the dump file: " + ex.getMessage());
        }
    
        // open the output stream for this storage
        outputNeeded();
        copyFrom(storage);
    }

    protected boolean outputNeeded() {
        boolean result = true;
        // Opens at most once; calls while the stream is open just return true.
        if(objectOutput == null) {
            try{
                if(dumpFile.exists()) {
                   FlashLog.logMessage("Dump file already exists. You can get wrong results.");
                }
                output = new BufferedOutputStream(new FileOutputStream(dumpFile.getPath(), true));
                objectOutput = new ObjectOutputStream(output);
            } catch(IOException ex){
                FlashLog.logMessage("Unable to open the dump file for output: " + ex.getMessage());
                result = false;
            } 
        }  
        return result;     
    }


    protected void releaseOutput() {
        if(objectOutput != null) {
            try {
                objectOutput.close();
            } catch(IOException ex) {
                FlashLog.logMessage("Unable to close output" + ex.getMessage());
            }
            objectOutput = null;
            output = null;
        }
    }
    

    /**
     * Add new tag to the storage. You must call this method for every 
     * new tag added to sprite.
     * @param tag Tag to add.
     */
    public void addTag(FlashTag tag) {
        // The maps and counters are updated only after the write succeeds.
        try {
            // Tags are serialized, so each must be Serializable; a write failure is only logged.
            objectOutput.writeObject(tag);
            super.addTag(tag);
        } catch(IOException ex){
            FlashLog.logMessage("Unable to write tag: " + ex.getMessage());
        }
    }

    /**
     * Returns the iterator for this tag storage
     * 
     * @return Iterator for this tag storage
     */
    public Iterator iterator() {
        // Each iterator has its own input stream and starts at the first tag.
        return new FileTagStgItr();
    }

    public void deleteDump() {
        releaseOutput();
        if(dumpFile.exists()) {
            dumpFile.delete();
        }
    }

    /**
     * Clean up the storage.
     * 
     * <p>At first performs garbage collection and then cleans dump file</p>
     */
    public void clean() {
        System.gc();
        super.clean();
        deleteDump();
    }

    /**
     * Deletes the dump when the storage is collected.
     */
    protected void finalize() throws Throwable {
        clean();
        super.finalize();
    }

    /**
     * Inner class for accessing the tags in this object.
     */
    class FileTagStgItr implements Iterator {

        /** current position in iterator */
        private int position;
        
        /** total number of elements in iterator */
        private int count;
        
        /** Input stream */
        private transient InputStream input;
        
        /** Object stream for input */
        private transient ObjectInput objectInput;
    
        /**
         * Constructor for creating an iterator.
         */
        public FileTagStgItr() {
            // Snapshot: tags added after the iterator is made are not returned by it.
            count = getTagCount();
            position = 0;

            try{
               // Pushes buffered objects and the stream header to the file before a reader opens
               // it; otherwise reads could hit the end too early.
               FileTagStorage.this.objectOutput.flush();
            } catch(IOException ex){
               FlashLog.logMessage("Unable to flush output: " + ex.getMessage());
            }

            inputNeeded();        
        }
        
        protected boolean inputNeeded() {
            boolean result = true;
            // Input is opened only when the output could be opened, which also means the file
            // exists.
            if(FileTagStorage.this.outputNeeded() && objectInput == null) {
                try {
                    input = new BufferedInputStream(new FileInputStream(FileTagStorage.this.dumpFile));
                    // Reads the stream header that the ObjectOutputStream wrote at the start of
                    // the file.
                    objectInput = new ObjectInputStream(input);
                } catch(IOException ex) {
                    FlashLog.logMessage("Unable to open the dump file for input: " + ex.getMessage());
                    result = false;    
                }        
            }
            return result;
        }
        
        private Object readTag() throws IOException, ClassNotFoundException {
            while(true) {
                try {
                    return objectInput.readObject();
                } catch(WriteAbortedException ex) {
                    // Marker left by a tag whose write failed; that tag was not counted.
                }
            }
        }

        protected void releaseInput() {
            if(objectInput != null) {
                try {
                    objectInput.close();
                } catch(IOException ex) {
                    FlashLog.logMessage("Unable to close input: " + ex.getMessage());
                }
                objectInput = null;
                input = null;
            }
        }
        
        /**
         * Releases input left open by an iteration abandoned before hasNext() returned false.
         */
        protected void finalize() throws Throwable {
            releaseInput();
            super.finalize();
        }
        
        /**
         * Returns <code>true</code> if the iteration has more elements.
         * 
         * @return <code>true</code> if the iterator has more elements.
         */
        public boolean hasNext() {
            // Once exhausted, the input is closed, so an iterator cannot be restarted; call
            // iterator() for a new one.
            boolean result = position < count;
            if(!result) {
               releaseInput();              
            }
            return result;
        }
        
        /**
         * Returns the next element in the iteration. 
         * 
         * @return  An object from the iteration.
         * @throws java.util.NoSuchElementException iteration has no more
         * elements.
         */
        public Object next() {
            if(hasNext()) {
                Object item;
                try{
                    // A tag that cannot be read ends the iteration with an exception.
                    item = readTag();
                } catch(ClassNotFoundException ex){
                     FlashLog.logMessage("Unable to read object: " + ex.getMessage());
                     throw new IllegalStateException("Unable to read object: " + ex.getMessage());
                } catch(IOException ex){
                     FlashLog.logMessage("Unable to read object: " + ex.getMessage());
                     throw new IllegalStateException("Unable to read object: " + ex.getMessage());
                }
                position++;
                return item;
            } else {
                throw new NoSuchElementException();
            }
        }
        
        /**
         * Removes from the underlying collection the last element
         * returned by the iterator. Not supported.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
