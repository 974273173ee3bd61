/*
 * Gives CloudManager the bundle instance that currently holds the session.
 */
package app.cloud;

import app.bundle2.BundleInstance;

public interface ActiveSessionProvider {
  /**
   * May return null; CloudManager checks for null before reading session fields.
   */
  BundleInstance getActiveSession();
}
