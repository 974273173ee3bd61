// Stand-in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime, an AAR): the state of its owner, moving its observers through each event on the way.
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, State> observerStates = new LinkedHashMap<>();
    private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void setCurrentState(State next) {
        state = next;
        // Observers move in the order they were added, even downward; the library moves them down
        // in reverse order.
        for (LifecycleObserver observer : observers.keySet().toArray(new LifecycleObserver[0])) {
            sync(observer);
        }
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // A repeated observer restarts from the beginning here; the library ignores it.
        observerStates.put(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, Lifecycling.lifecycleEventObserver(observer));
        sync(observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observerStates.remove(observer);
        observers.remove(observer);
    }

    private void sync(LifecycleObserver observer) {
        State observed = observerStates.get(observer);
        while (observed != null && observed != state) {
            Event event = observed.compareTo(state) < 0 ? Event.upFrom(observed) : Event.downFrom(observed);
            if (event == null) {
                // No event leads from INITIALIZED down to DESTROYED.
                observerStates.put(observer, state);
                return;
            }
            observed = event.getTargetState();
            observerStates.put(observer, observed);
            observers.get(observer).onStateChanged(owner, event);
            observed = observerStates.get(observer);
        }
    }
}
