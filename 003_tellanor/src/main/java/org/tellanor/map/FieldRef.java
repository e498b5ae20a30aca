package org.tellanor.map;

/**
* Reference to a record field.
*/
class FieldRef extends Value
{
/**
* Name of field.
*/
protected String fieldName; 
/**
* Index of field.
*/
protected int fieldIndex;


/**
 * Reads by fieldIndex only; fieldName is not consulted here.
 */
protected Object getValue(Record rec)
{
  return rec.getField(fieldIndex);
}

//------------------------------------------------------------------
}
