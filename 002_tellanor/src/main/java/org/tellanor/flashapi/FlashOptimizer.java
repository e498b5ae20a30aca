package org.tellanor.flashapi;

import java.util.List;

/**
 * This class represents a Flash Optimizer. Optimizer takes 
 * one-by-one all tags from a storage and apply some changes.
 */
public interface FlashOptimizer {

    /**
     * Processes a given Tag and analyzes that the tag is needed. It is 
     * possible to return an empty list if a tag should be removed.
     * 
     * @param tag a Tag to be processed
     * @return a new tag list
     */
    List processTag(FlashTag tag);
}
