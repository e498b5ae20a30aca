package org.tellanor.map;

/**
 * Interfejs realizowany przez klasy oferujące okno tabelki atrybutów obiektu
 */
public interface CarteAttribute {
    /**
     * Receives a layer together with the records whose attributes are to be shown.
     */
    void showAttributes(LayerVector layer, RecordsArray recordsArray);
}
