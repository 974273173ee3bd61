/*
 * Contract for runtime modules: init publishes into a runtime, and release frees it.
 */
package com.ixlalix.operations.jsengine.v8;

import com.eclipsesource.v8.V8;

/**
 * A native module published in a V8 runtime; release frees what init created.
 */
public interface V8Module {
    void init(V8 v8);

    void release();
}
