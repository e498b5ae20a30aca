package org.tellanor.map;

import java.awt.Color;
import java.io.Serializable;

/**
* Expanded field definition of a layer.
* The object also keeps the link to the actual field of the current record.
*/
public class FieldDef implements Serializable
{
  /** Name of field. */
  public String name;
  /** Whether the field should be visible to user. */
  public boolean visible;  
  /** Whether the field value could be edited. */
  public boolean editable=false;  
  /** Type of field. */
  public int type;
  /** Index of field. */
  public int index;
  /** Width and decimals of the field in its source table. */
  public int fieldlen, fieldnumdec;
  /**
  * Optional color that overrides symbol color for this field.
  */
  public Color color;
  /**
  * Human-readable label assigned to the field.
  */
  public String label;

/**
 * Reference to the field of the current record.
 */ 
  public RecordField field=null;
/**
 * Minimum value of the field.
 * Keeps {@link Double#POSITIVE_INFINITY}
 * if no min value is found.
 */
 protected double minvalue=Double.POSITIVE_INFINITY;
/**
 * Maximum value of the field.
 * Keeps {@link Double#NEGATIVE_INFINITY}
 * if no max value is found.
 */
 protected double maxvalue=Double.NEGATIVE_INFINITY;
//------------------------------------------------------------------
}
