/*
 * Declares the navigation a controller offers: firing a named trigger, going back, calling a
 * component by name, advancing with context data, beginning, and clearing all running components.
 */
package component;

import java.util.Map;

public interface BundleController {

    void callTrigger(String triggerName, Map<String, Object> contextData, boolean fromCurrentBundle) throws ComponentException;

    void callPrevious() throws ComponentException;

    void callComponent(String bundleName, String componentName, String tag, String callingGalListener, Map<String, Object> stepContext) throws ComponentException;

    void proceed(Map<String, Object> contextData) throws ComponentException;

    void clearComponents();

    void begin();
}
