package com.syverio.smartscreenonoff.core;

/**
 * Marks a component that reacts to the screen going on and off (the double-tap overlay).
 */
public interface ScreenEventListener {
}
