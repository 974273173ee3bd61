/*
 * Combines bundle control, host lifecycle, key handling and active-session access with session
 * start and restart, access checks and a queue of bundle update infos; CloudManager creates it in
 * initialize.
 */
package app.cloud;

import java.util.List;

import app.model.BundleUpdateInfo;

import component.BundleController;
import component.ComponentException;

public interface SessionManager extends BundleController, HostLifecycleListener, KeyEventHandler, ActiveSessionProvider {
  /**
   * Zero marks no application; CloudManager opens access when the current id is this value.
   */
  Integer UNSET_ID = Integer.valueOf(0);
  public void startSession(Integer applicationId, String bundleName) throws ComponentException;
  public void clearUpdateInfos();
  public BundleUpdateInfo takeUpdateInfo();
  public void restartSession() throws ComponentException;
  public boolean hasAccess(Integer applicationId, String bundleName);
  public void putUpdateInfos(List<BundleUpdateInfo> updateInfos);
  public boolean tryAutostart();
  void reset();
}
