package com.briravex.calendareventsnotifier;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
