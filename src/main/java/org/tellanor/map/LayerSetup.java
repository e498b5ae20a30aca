package org.tellanor.map;

/**
 * Receives the status messages of project and layer loading.
 */
public interface LayerSetup
{
  void addStatusInfo(int code, Layer layer, String message);
}
