/*
 * A BundleController that can also be shut down and can report its current module.
 */
package app.cloud;

import app.module.ModuleInstance;

import component.BundleController;
import component.ComponentException;

public interface ModuleController extends BundleController {
  /**
   * Callers must handle the ComponentException when shutting down.
   */
  void shutdown() throws ComponentException;
  /**
   * May return null; CloudManager.getCurrentModuleName checks for it.
   */
  ModuleInstance getCurrentModule();
}
