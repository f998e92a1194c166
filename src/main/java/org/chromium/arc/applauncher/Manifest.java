/*
 * Empty holder whose nested permission class declares no constants.
 */
package org.chromium.arc.applauncher;

public final class Manifest {
  public static final class permission {
  }
}
