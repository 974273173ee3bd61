/*
 * Keeps running component instances in call order on a java.util.Stack, with the most recently
 * started one on top. Popping an instance also calls release on it when it implements Releasable,
 * so popping, unwinding and clearing all end the lifetime of the instances they remove.
 * ComponentManager and FlowComponentInstance each own one stack. They push when they start an
 * instance and pop when going back or finishing. When an instance already on the stack is called
 * again, they unwind to it with popUntilMatchAndPeek.
 */
package component;

import java.util.Enumeration;
import java.util.Map;
import java.util.Stack;

import app.model.Releasable;

public class ComponentCallStack {

    private final String tag = ComponentCallStack.class.getSimpleName();

    public ComponentCallStack() {
        callStack = new Stack<>();
    }

    /**
     * Visits entries bottom to top, because Stack.elements enumerates in insertion order, and
     * releases each Releasable one before the stack is emptied.
     */
    public void clear() {
        Enumeration<ComponentInstance> elements = callStack.elements();
        while (elements.hasMoreElements()) {
            ComponentInstance componentInstance = elements.nextElement();
            if (componentInstance instanceof Releasable) {
                ((Releasable) componentInstance).release();
            }
        }
        callStack.clear();
    }

    /**
     * Linear scan. Returns true when any entry matches both the application id and the instance
     * key, and false on an empty stack or null arguments.
     */
    public boolean containsComponentInstance(Integer applicationId, String componentInstanceKey) {
        Enumeration<ComponentInstance> componentEnum = callStack.elements();
        while (componentEnum.hasMoreElements()) {
            ComponentInstance componentInstance = componentEnum.nextElement();
            if (componentInstance.matches(applicationId, componentInstanceKey)) {
                return true;
            }
        }
        return false;
    }

    public ComponentInstance peekComponent() {
        if (!callStack.isEmpty()) {
            return callStack.peek();
        }
        return null;
    }

    /**
     * Returns the popped instance after it has been released, or null on an empty stack.
     */
    public ComponentInstance popComponent() {
        if (!callStack.isEmpty()) {
            ComponentInstance componentInstance = callStack.pop();
            if (componentInstance != null && componentInstance instanceof Releasable) ((Releasable) componentInstance).release();
            return componentInstance;
        }
        return null;
    }

    /**
     * An empty stack returns null without popping. A stack of one element pops it and also returns
     * null, because nothing is left to peek.
     */
    public ComponentInstance popAndPeek() {
        ComponentInstance result = null;
        if (!callStack.isEmpty()) {
            popComponent();
            if (!callStack.isEmpty()) result = callStack.peek();
        }
        return result;
    }

    // pops non-matching instances (and drops them from the map) until the given instance is on top
    public ComponentInstance popUntilMatchAndPeek(ComponentInstance otherComponentInstance, Map<String, ComponentInstance> componentInstanceMap) {
        // The recursion ends when the top is the same instance or the stack is empty. Example:
        // with stack [A, B, C], C on top and other = A, C and B are removed from the map and
        // popped, and A is returned and stays on the stack. If no entry matches, the whole stack
        // is popped and the result is null.
        ComponentInstance result = null;
        if (!callStack.isEmpty()) {
            ComponentInstance topInstance = peekComponent();
            if (topInstance != null)
                if (topInstance.isSameComponentInstance(otherComponentInstance)) {
                    if (!callStack.isEmpty()) result = callStack.peek();
                } else {
                    componentInstanceMap.remove(topInstance.getComponentInstanceKey());
                    popComponent();
                    result = popUntilMatchAndPeek(otherComponentInstance, componentInstanceMap);
                }
        }
        return result;
    }

    public void pushComponent(ComponentInstance componentInstance) {
        callStack.push(componentInstance);
    }

    public int size() {
        return callStack.size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ComponentCallStack=[");
        Enumeration<ComponentInstance> elements = callStack.elements();
        while (elements.hasMoreElements()) {
            ComponentInstance componentInstance = elements.nextElement();
            // Each key gets a trailing bar, and keys may contain bars themselves: keys Root and
            // step1|Login give ComponentCallStack=[Root|step1|Login|].
            builder.append(componentInstance.componentInstanceKey);
            builder.append("|");
        }
        builder.append("]");
        return builder.toString();
    }

    private Stack<ComponentInstance> callStack;
}
