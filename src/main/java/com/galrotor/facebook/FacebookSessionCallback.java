package com.galrotor.facebook;

/**
 * Base class allowing custom implementations to be called
 * when the Facebook session status changes
 */
public abstract class FacebookSessionCallback implements com.a.a.a_2 {
}
