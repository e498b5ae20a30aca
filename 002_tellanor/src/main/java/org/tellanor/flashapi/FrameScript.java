package org.tellanor.flashapi;

import java.util.Map;

/**
 * Interface FrameScript allows to process frame-dependent actions.
 */
public interface FrameScript {
    /**
     * The storage and maps are supplied through these setters, since execute takes no arguments.
     */
    void setStorage(TagStorage storage);

    void setShowMap(Map showMap);

    void setHideMap(Map hideMap);

    void setMatrixMap(Map matrixMap);

    /** Executes the script */    
    void execute();
}
