package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit, which no registry here serves: a kit that Fabric.with
 * takes. It reports nothing.
 */
public class Crashlytics {
}
