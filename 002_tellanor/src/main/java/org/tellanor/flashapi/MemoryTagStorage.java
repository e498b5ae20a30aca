package org.tellanor.flashapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of <code>TagStorage</code> that stores tags in memory.
 */
public class MemoryTagStorage extends AbstractTagStorage {
    /**
     * Tags are kept in the order they were added, and iterator() returns them in that order.
     */
    private List tags = new ArrayList();

    /**
     * Creates a new instance of <code>MemoryTagStorage</code> class.
     */
    public MemoryTagStorage() {
        this(null);
    }

    /**
     * Creates a new instance of <code>MemoryTagStorage</code> class and
     * initializes it with the content of the specified <code>storage</code>.
     */
    public MemoryTagStorage(TagStorage storage) {
        copyFrom(storage);
    }

    public void clean() {
        super.clean();
        tags.clear();
    }

    public synchronized void addTag(FlashTag tag) {
        super.addTag(tag);
        tags.add(tag);
    }

    /**
     * The iterator is the list's own fail-fast one, so adding a tag while iterating throws
     * ConcurrentModificationException.
     */
    public Iterator iterator() {
        return tags.iterator();
    }
}
