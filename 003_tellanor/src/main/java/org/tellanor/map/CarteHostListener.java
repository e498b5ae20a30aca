/*
 * Receives a host with its XML configuration, and a stop call.
 */
package org.tellanor.map;

import org.tellanor.util.XmlElement;

public
interface CarteHostListener
{
  public void stop();
  public void setParameters(CarteHost host, XmlElement config);
}
