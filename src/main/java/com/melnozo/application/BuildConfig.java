package com.melnozo.application;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
