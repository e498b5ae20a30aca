package org.tellanor.map;

import java.io.Serializable;

import org.tellanor.util.ExDate;

/**
* Contains component of domain value set in DOMAIN record of TAB file.
*/
public class Domain implements Serializable
{
  /**
  * Spatial extent of domain component.
  */
  public FloatRectangle ext; 
  /**
  * Minimal date range component of domain.
  */
  public ExDate minDate;
  /**
  * Maximal date range component of domain.
  */
  public ExDate maxDate;
  /**
  * Id of layer (or layer group) used to derive domain component.
  */
  public String layerId;
  
//------------------------------------------------------------------
}
