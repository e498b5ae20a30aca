/*
 * Base for frame scripts: setters inject a tag storage and show, hide and matrix maps, which
 * getters hand back as stored, while subclasses supply execute.
 */
package org.tellanor.flashapi;

import java.util.Map;

public abstract class AbstractFrameScript implements FrameScript{

    /** Holds value of property storage. */
    private TagStorage storage;

    private Map showMap;
    
    private Map hideMap;
    
    private Map matrixMap;

    /** Setter for property storage.
     * @param storage New value of property storage.
     */
    public void setStorage(TagStorage storage) {
        this.storage = storage;
    }

    public void setShowMap(Map showMap) {
        this.showMap = showMap;
    }
    
    public void setHideMap(Map hideMap) {
        this.hideMap = hideMap;
    }

    public void setMatrixMap(Map matrixMap) {
        this.matrixMap = matrixMap;
    }

    /**
     * The storage and maps stay null until their setters run, so an implementation reading them
     * sees null for any not yet set.
     */
    public abstract void execute();

    public Map getHideMap() { return hideMap; }
    public Map getMatrixMap() { return matrixMap; }
    public Map getShowMap() { return showMap; }

    public TagStorage getStorage() { return storage; }
}
