package org.tellanor.serv;

/**
 * What the map server keeps of a user between requests.
 */
public class UserInfo
{
  /** Objects already sent to the user. */
  public UOCache cache = new UOCache();
}
