/*
 * Declares setup from a Carte, request handling and project loading.
 */
package org.tellanor.map;

/**
 * Proxy interface
 *
 */
public interface Proxy {
  public void setupProxy(Carte s);
  public void handleRequest(ProxyRequest request) throws Exception;
  public void loadProject();
}
