package com.ralronia.aegis.ui.view;

/**
 * Asked before the player's fullscreen toggle acts.
 */
public interface FullScreenActionListener {
    /**
     * @return true when the listener has handled the change itself
     */
    boolean onFullscreenAction(boolean enterFullscreen);
}
