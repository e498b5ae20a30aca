package org.tellanor.map;

import org.tellanor.util.XmlElement;

/**
 * Reads project documents of format 3; they take the elements of Loader.
 */
public class LoaderTM3
{
  static void parseProject(Project prj, XmlElement root, LayerSetup setup) throws Exception
  {
    Loader.parseProject(prj, root, setup);
  }

  /**
   * Reads a Symbol element into sym; see Loader.loadSymbol.
   */
  public static void loadSymbol(Symbol sym, Layer layer, XmlElement el, boolean withLabel, boolean loadImages)
  {
    Loader.loadSymbol(sym, layer, el, withLabel, loadImages);
  }
}
