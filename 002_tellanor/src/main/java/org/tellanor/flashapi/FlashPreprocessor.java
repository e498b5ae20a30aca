package org.tellanor.flashapi;

/** 
 * Reorganize files to reorder tags or to create movie framework.
 * If preprocessor modifies movie framework it must fill it main parameteres.
 */
public interface FlashPreprocessor {
    
    /**
     * Process movie tag storage. Called once per write.
     */
    TagStorage processStorage(TagStorage t);
        
}
