package org.tellanor.flashapi;

import java.util.Map;

/**
 * Abstract class for all definition tags (they have characterID). This class is needed to use 
 * Definition Dictionary, which uses character IDs. When you make your definition class, you 
 * should override add(DefinitionTag, Map) method to make ID mapping or you will get a 
 * streamer-incompatible results.
 */
public abstract class DefinitionTag extends FlashTag {
    
    /** Identificator of character. */
    private int characterID;

    /** Method sets new character ID. 
     ** @throws java.lang.IllegalArgumentException if the characterID is not a number
     * in the range 1..65535.
     **/
    public void setCharacterID(int characterID) {
      // 0 is rejected along with anything beyond the 16-bit range.
      if (characterID<1 || characterID>0xffff) 
        throw new IllegalArgumentException("Invalid character ID: "+characterID+". The value must be in range "+1+"..."+0xffff+'.');
      this.characterID = characterID;
    }
        
    /** Method returns the character ID.*/
    public int getCharacterID() {
      return characterID;
    }
    
    /**
     * Method returns new character ID, specified in map.
     *
     * @param charMapping Map (Old character ID -> New character ID)
     * @param oldID Old character ID
     * @return New character ID
     */    
    protected static int getMappedCharID(Map charMapping, int oldID) {
        Integer newID = (Integer)charMapping.get(new Integer(oldID));
        // An ID missing from the map yields 0.
        return newID == null ? 0 : newID.intValue();
    }
    
    /**
     * Maps character ID into new one, specified in map.
     *
     * @param charMapping Map (Old character ID -> New ID)
     */    
    public void mapCharacterID(Map charMapping){
        // Since 0 is rejected, every ID being mapped must be in the map, or
        // IllegalArgumentException follows and the ID stays unchanged.
        setCharacterID(getMappedCharID(charMapping, getCharacterID()));
    }
    
    /**
     * Add a new definition tag to this object. This is implementation for definition tags containing
     * other definitions - such as DefineSprite, DefineFont, etc.
     *
     * @param definition The definition being added
     * @param charMap A map between old char IDs and new one.  
     * 
     * @return true if the definition has been successfully added or
     * false if the definition could not be added
     */
    public boolean add(DefinitionTag definition, Map charMap) {
        // Refuses every definition; container tags override this to accept nested ones.
        return false;
    }
    
}
