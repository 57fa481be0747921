package com.galrotor.facebook;

/**
 * Marker for callbacks registered with {@code FacebookEvents}
 */
public interface FacebookCallback {
}
