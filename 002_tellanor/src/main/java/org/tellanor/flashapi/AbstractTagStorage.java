package org.tellanor.flashapi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.tellanor.flashapi.shapes.DefineShape;
import org.tellanor.util.IntRangeSet;

/**
 * Class for saving the structure of the Flash MovieClip object is being generated.
 * You should call <code>addTag()</code> method for every generated tag.
 * 
 * Abstract storage that uses a HashMap's to memory storage
 */
public abstract class AbstractTagStorage implements TagStorage{
    
    /** Enable character map. If true, generator will store the character map of
     * the generated movie clip. */    
    private static final boolean CHAR_MAP_ENABLED = true;

    private static final boolean USE_INT_RANGES = true;
    
    /** Set where shape characters are stored */
    private Set shapeSet;

    /** Match Character ID to Frame Numbers */
    private Map charMap;

    /** Match depth to ID */
    private Map depthMap;    
    
    /** Frame count */
    private int frameCount;
    
    /** Set the current frame number */
    private Integer frameIndex;
    
    /** Total number of character definitions */
    private int characterCount;
    
    /** Total number of tags in storage */
    private int tagCount = 0;

    /**
     * Create a new storage.
     * 
     */
    protected AbstractTagStorage() {
        characterCount = 0;        
        frameCount = 0;
        // Frame numbers are 1-based. frameIndex is the number of the frame being built and is
        // always frameCount + 1, so it is 1 before any ShowFrame.
        frameIndex = new Integer(frameCount+1);
      
        /** Stores character ID to Set of frames */
        charMap = new HashMap(5000);
        shapeSet = new HashSet(5000);
        depthMap = new HashMap(5000);
    }

    /**
     * Copy the state of another storage
     *
     * this method can be used together with storage factory method
     * <code>createStorage()</code> to create a storage of the same type
     * as the current one, optionally copying the contents.  
     * 
     * @param storage The storage whose state is to be copied
     */
    public void copyFrom(TagStorage storage) {
        // A null source copies nothing. Tags are replayed through addTag, so the maps and counters
        // are rebuilt, and a subclass override of addTag sees each tag.
        if(storage != null) {
            Iterator iter = storage.iterator();
            while(iter.hasNext()) {
                addTag((FlashTag)iter.next());
            }
        }
    }

    /**
     * Returns the character map
     * 
     */
    public Map getCharacterMap() {
        return this.charMap;
    }
    
    /**
     * Returns the shape character Set
     * 
     */
    public Set getShapeSet() {
        return this.shapeSet;
    }

    /**
     * Returns the depth map
     *
     */
    public Map getDepthMap() {
        return this.depthMap;
    }
    
    /**
     * Add new tag to the storage. You must call this method for every 
     * new tag added to sprite.
     * @param tag Tag to add.
     */
    public void addTag(FlashTag tag) {
            // A ShowFrame closes the current frame: every character still on the display list gets
            // its number, then the counters move on, e.g. from frame 1 to frame 2.
            if(tag instanceof ShowFrame) {
                // record the current frame for every character placed on the display list
                Iterator iter = this.depthMap.values().iterator();
                while(iter.hasNext()) {
                    Integer shapeID = (Integer)iter.next();
                    Set frameSet = (Set)charMap.get(shapeID);
                    // A character placed without a definition in this storage has no frame set and
                    // is skipped.
                    if(frameSet != null) {
                        frameSet.add(frameIndex);
                    }
                }
                
                frameCount++;
                frameIndex = new Integer(frameCount+1);                
            } else if(tag instanceof DefinitionTag) {
                // Every definition is counted, including one that reuses an earlier ID.
                characterCount++;
                DefinitionTag character = (DefinitionTag)tag;
                Integer charID = new Integer(character.getCharacterID());
                
                // A repeated ID gets a fresh set, dropping the frames recorded for the earlier
                // definition.
                charMap.put(charID, new IntRangeSet());    
                
                if(tag instanceof DefineShape) {
                    shapeSet.add(charID);
                }                
            } else if(tag instanceof PlaceObject){
                PlaceObject place = (PlaceObject)tag;
                Integer shapeID = new Integer(place.getCharacterID());
                Integer shapeDepth = new Integer(place.getDepth());
                // One character per depth: placing at an occupied depth replaces the entry.
                depthMap.put(shapeDepth, shapeID);
            } else if(tag instanceof PlaceObject2){
                PlaceObject2 place = (PlaceObject2)tag;
                // Without a character the tag only alters the object already at that depth, so the
                // map stays as it is.
                if(place.isPlaceFlagHasCharacter()) {
                    Integer shapeID = new Integer(place.getCharacterID());
                    Integer shapeDepth = new Integer(place.getDepth());
                    depthMap.put(shapeDepth, shapeID);
                }
            } else if(tag instanceof RemoveObject2){
                RemoveObject2 remove = (RemoveObject2)tag;
                Integer shapeDepth = new Integer(remove.getDepth());
                // Removing an empty depth changes nothing.
                depthMap.remove(shapeDepth);            
            }
        
        // Every tag is counted, including kinds no branch handles.
        tagCount++;
    }

    /**
     * Get a number of frames in clip
     *
     * @return A number of frames in clip
     */    
    public int getFrameCount() {
        return this.frameCount;
    }

    /**
     * Get a character count
     *
     * @return a character count
     */    
    public int getCharacterCount() {
        return this.characterCount;
    }
    
    /**
     * Get a tag count
     *
     * @return The number of tags in this storage.
     */
    public int getTagCount() {
        return this.tagCount;
    }
    
    /**
     * Clean up the storage.
     */
    public void clean() {
        // The counters, frameIndex, the maps and the shape set are all reset.
        tagCount = 0;
        characterCount = 0;
        frameCount = 0;
        frameIndex = new Integer(frameCount+1);
        charMap.clear();
        shapeSet.clear();
        depthMap.clear();
    }
 
    /**
     * Creates storage of the same type and return as TagStorage reference
     * 
     * This method can be used together with method <code>copyFrom</code>
     * for creating downstream chained storages or temporary storages.
     *
     * @return a handle to a newly created empty storage object
     */    
    public TagStorage createStorage() {
        final String ERR_MSG = "Unable to create new storage: ";
        TagStorage storage = null;
        try {
            // create an new instance of object of the same type
            storage = (TagStorage)getClass().newInstance();
        } catch(InstantiationException ex) {
            FlashLog.logMessage(ERR_MSG + ex.getMessage());        
        } catch(IllegalAccessException ex) {
            FlashLog.logMessage(ERR_MSG + ex.getMessage());
        }
        return storage;
    }
}
