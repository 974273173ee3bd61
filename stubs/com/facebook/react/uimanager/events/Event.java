// Stand-in for React Native's Event: an event for the view with the given tag.
package com.facebook.react.uimanager.events;

public abstract class Event<T extends Event> {
    private int viewTag;

    protected Event() {
    }

    protected void init(int viewTag) {
        // Records no timestamp, unlike React Native's init.
        this.viewTag = viewTag;
    }

    public final int getViewTag() {
        return viewTag;
    }

    public abstract String getEventName();

    public short getCoalescingKey() {
        return 0;
    }

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
