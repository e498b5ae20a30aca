/*
 * Declares request handling, engine setup and project loading for a proxy.
 */
package org.tellanor.map;

public interface Proxy {
    void handleRequest(ProxyRequest request) throws Exception;

    void setupProxy(Carte engine);

    Layer hasPasswords();

    void loadProject();
}
