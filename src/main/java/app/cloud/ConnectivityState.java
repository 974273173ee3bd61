/*
 * Two questions about the network: whether one is enabled and whether one is available.
 */
package app.cloud;

/**
 * Defines accessor to connectivity state .
 *
 */
public interface ConnectivityState {

  /**
   * CloudManager stores a ConnectivityChecker as its implementation of this interface.
   */
  boolean isEnabled();

  boolean isAvailable();

}
