/*
 * Declares what the map code asks of the program hosting it: attribute display, URL and image
 * lookup, named maps and components, parameters, layout refresh and the enclosing frame.
 */
package org.tellanor.map;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;

public interface CarteHost {
    void showAttributes(LayerVector layer, RecordsArray recordsArray);

    void showURL(String url, String target);

    Image getImage(String name);

    Carte getMap();

    Carte getMapByName(Object name);

    void refreshLayout();

    boolean isApplication();

    String getParameter(String name, String defaultValue);

    Component findComponent(String name);

    Object findByClass(String className);

    Frame getFrame();
}
