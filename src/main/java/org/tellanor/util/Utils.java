package org.tellanor.util;

/**
 * Runtime facts.
 */
public class Utils
{
  /** Java 1.4 or later, which gives the memory figures below; always so on the Java this builds for. */
  public static boolean isJava14 = true;

  /** Most memory the VM may use, in bytes. */
  public static long MaxMem = Runtime.getRuntime().maxMemory();

  /** Memory still available to the VM, in bytes, counting what it has not yet claimed. */
  public static long getFreeMemorySpace()
  {
    Runtime rt = Runtime.getRuntime();
    return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
  }

  /** Memory in use, in kilobytes. */
  public static long getMemoryUsage()
  {
    Runtime rt = Runtime.getRuntime();
    return (rt.totalMemory() - rt.freeMemory()) / 1024;
  }
}
