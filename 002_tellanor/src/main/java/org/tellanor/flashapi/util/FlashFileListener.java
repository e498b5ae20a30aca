/*
 * Callback interface notified of frame size changes, frame display and an impending write.
 */
package org.tellanor.flashapi.util;

public interface FlashFileListener {
	void frameSizeChanged(int w, int h);
	void showingFrame();
	void beforeWrite();
}
