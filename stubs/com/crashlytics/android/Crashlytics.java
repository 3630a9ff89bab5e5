// Stand-in for the Crashlytics kit, which no registry serves: a kit that reports no crashes.
package com.crashlytics.android;

/**
 * No members, unlike the real kit's static logging methods.
 */
public class Crashlytics {
}
