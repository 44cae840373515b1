/*
 * Callbacks from GameView to its host: show the end-of-level popup, refresh the panel.
 */
package com.valnezo.differences;

public interface GameViewDelegate {
	void showPopup();
	void updatePanel();
}
