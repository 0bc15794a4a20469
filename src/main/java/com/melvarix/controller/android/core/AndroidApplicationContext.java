package com.melvarix.controller.android.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Marks the application's Context, as opposed to an activity's or a service's.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidApplicationContext {

}
