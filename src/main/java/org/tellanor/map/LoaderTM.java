package org.tellanor.map;

import org.tellanor.util.XmlElement;

/**
 * Reads project documents of format 2; they take the elements of Loader.
 */
class LoaderTM
{
  static void parseProject(Project prj, XmlElement root, LayerSetup setup) throws Exception
  {
    Loader.parseProject(prj, root, setup);
  }
}
