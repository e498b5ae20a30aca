/*
 * Callback contract for map status events. notifyStatus gets one of the integer codes declared
 * here with a status object, and afterProjectLoaded reports the end of project loading.
 */
package org.tellanor.map;

public interface StatusListener {

  /**
   * StreamCounter broadcasts SP_BYTES through its Carte with text such as a percentage of the
   * stream size, or a byte count when the size is unknown.
   */
  public void notifyStatus(int code, Object status);

  /**
   * Called when loading of the project has ended: with true when it is complete, with false
   * when an error interrupted it.
   */
  public void afterProjectLoaded(boolean bSuccess);

  /**
   * SP_CLEAR and SP_GOT_RESULT share the value 14, so the code alone does not tell them apart.
   */
  public final static int SP_CLEAR = 14;

  public final static int SP_CONNECTING = 0;
  public final static int SP_PROJECTLOAD = 1;
  public final static int SP_LOADING = 2; // system level
  public final static int SP_LOADED = 3; // system level
  public final static int SP_BYTES = 4; // system level
  /**
   * The codes from here through SP_VERSION are the negative, failure-named ones.
   */
  public final static int SP_HSERROR = -5;
  public final static int SP_CONNECTFAIL = -6;
  public final static int SP_SERVERBUSY = -7;
  public final static int SP_LOADERROR = -8;
  public final static int SP_VERSION = -9;
  public final static int SP_NET_START = 10;
  public final static int SP_NET_STOP = 11;
  public final static int SP_HINT_SHOW = 12;
  public final static int SP_HINT_HIDE = 13;
  public final static int SP_GOT_RESULT = 14;
  public final static int SP_ADD_LAYER = 15;

  /**
   * TPM and LEG codes start at 100, apart from the SP range.
   */
  public final static int TPM_SETLAYER_EXT = 100;
  public final static int TPM_SETLAYER_VIS = 101;
  public final static int TPM_SETDOMAIN_EXT = 102;
  public final static int TPM_SELECT_ONE = 103;
  public final static int TPM_SELECT_MANY = 104;
  public final static int TPM_SET_THEME = 106;
  public final static int TPM_SEL_LAYER = 107;
  public final static int TPM_SET_TIME = 108;
  public final static int TPM_SET_EXTENT = 109;
  public final static int TPM_IMAGE_LOADED = 110;
  public final static int TPM_ADD_LAYER = 111;
  public final static int TPM_SET_TOOL = 112;
  public final static int TPM_PATH_START = 113;
  public final static int TPM_NOTHING_FOUND = 114;
  public final static int TPM_FOUND = 115;
  public final static int TPM_DEL_LAYER = 116;
  public final static int TPM_NEW_LAYERS = 117;
  public final static int LEG_CHANGE_LAYER_VIS = 118;
}
