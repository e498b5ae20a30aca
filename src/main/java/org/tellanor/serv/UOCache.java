package org.tellanor.serv;

import java.util.Hashtable;

/**
 * Ids of the objects already sent to one user, so that each is sent only once.
 */
public class UOCache
{
  private Hashtable sent = new Hashtable();

  /**
   * Notes the id as sent.
   *
   * @return true when it had not been sent yet
   */
  public boolean put(String id)
  {
    return sent.put(id, id) == null;
  }
}
