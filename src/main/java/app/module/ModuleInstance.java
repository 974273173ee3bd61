/*
 * Base for a single module step whose navigation happens on the JavaScript side. start and resume
 * do no native work: they emit startModule or pop events through ModuleEvents and wrap any failure
 * in a ComponentException. The bundle name, module name and type are copied from the ModuleRecord
 * at construction. proceed and previous return false.
 */
package app.module;

import app.model.BundleConfiguration;
import app.model.ComponentNames;
import app.model.ComponentType;
import app.model.ModuleRecord;
import app.model.ModuleType;
import component.ComponentException;
import component.ComponentInstance;

import java.util.Map;

public abstract class ModuleInstance extends ComponentInstance
{
    private final String simpleName = ModuleInstance.class.getSimpleName();

    protected String bundleName;
    protected String moduleName;
    protected ModuleType moduleType;

    public ModuleInstance(String moduleInstanceKey, ModuleRecord moduleRecord)
    {
        super(moduleRecord.getApplicationId(), ComponentNames.of(moduleRecord.getBundleName(),moduleRecord.getModuleName()), moduleInstanceKey, ComponentType.MODULE);
        this.bundleName=moduleRecord.getBundleName();
        this.moduleName=moduleRecord.getModuleName();
        this.moduleType=moduleRecord.getModuleType();
    }

    public String getModuleName()
    {
        return moduleName;
    }

    @Override
    public void start(BundleConfiguration configuration, String trigger, String listener, Map<String, Object> contextData) throws ComponentException
    {
        String creator="startModule(modulename="+moduleName+")";
        try {
            ModuleEvents.startModule(moduleName, trigger, listener, configuration, contextData);
        }
        catch(Exception e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public void resume(String callingTrigger, String callingListener, Map<String, Object> contextData, int pop) throws ComponentException
    {
        try {
            // A negative pop count pops to the top module; zero or more pops that many. For
            // example, pop 2 emits popModule with numInstancesToPop 2.
            if (pop < 0)
                ModuleEvents.popToTopModule();
            else
                ModuleEvents.popModules(pop);
        }
        catch(Exception e) {
            throw new ComponentException(e);
        }
    }


    @Override
    public boolean proceed(Map<String, Object> contextData)
    {
        return false;
    }

    @Override
    public boolean previous()
    {
        return false;
    }

    @Override
    public String toString()
    {
        // The description includes inherited fields, such as the calling trigger, the calling
        // listener and the tags.
        String value="ModuleInstance:[";
        value+="applicationId="+applicationId;
        value+=", bundlename="+bundleName;
        value+=", modulename="+moduleName;
        value+=", moduleType="+moduleType;
        value+=", componentKey="+componentKey;
        value+=", componentInstanceKey="+componentInstanceKey;
        value+=", componentType="+componentType.name();
        value+=", callingTrigger="+callingTrigger;
        value+=", callingListener="+callingListener;
        value+=", tags="+tags;
        value+="]";
        return value;
    }
}
