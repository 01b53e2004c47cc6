package com.wellaren.view.observablescrollview;

/**
 * Which way the content moved between a touch's down and its up or cancel.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
