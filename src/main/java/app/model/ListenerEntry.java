/*
 * Immutable registration of one pool listener script. It stores only the combined component key,
 * which getBundleName and getModuleName split with ComponentNames, and the update and delete flags
 * tell which pool changes the script handles.
 */
package app.model;

/**
 * A script of a component that listens to changes of a business object pool. The component key
 * names the bundle and the module.
 */
public class ListenerEntry {
    private final Integer applicationId;
    private final String componentKey;
    private final Integer poolId;
    private final boolean updateListener;
    private final boolean deleteListener;
    private final String script;
    private final boolean emitEvents;

    /**
     * The component key is kept as given; ByteBufferCodec builds it with ComponentNames.of from a
     * bundle and module name.
     */
    public ListenerEntry(Integer applicationId, String componentKey, Integer poolId, boolean updateListener, boolean deleteListener, String script, boolean emitEvents) {
        this.applicationId = applicationId;
        this.componentKey = componentKey;
        this.poolId = poolId;
        this.updateListener = updateListener;
        this.deleteListener = deleteListener;
        this.script = script;
        this.emitEvents = emitEvents;
    }

    public Integer getApplicationId() {
        return this.applicationId;
    }

    public String getComponentKey() {
        return this.componentKey;
    }

    public String getBundleName() {
        // For "sales/orders" this gives "sales"; a plain bundle key "sales" also gives "sales".
        return ComponentNames.getNamespace(this.componentKey);
    }

    public String getModuleName() {
        // For "sales/orders" this gives "orders"; a bundle key without a separator gives null.
        return ComponentNames.getName(this.componentKey);
    }

    public Integer getPoolId() {
        return this.poolId;
    }

    public boolean isUpdateListener() {
        return this.updateListener;
    }

    public boolean isDeleteListener() {
        return this.deleteListener;
    }

    public String getScript() {
        return this.script;
    }

    public boolean isEmitEvents() {
        return this.emitEvents;
    }
}
