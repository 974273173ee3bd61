/*
 * Module instance with no state of its own: setTag forwards every tag name and value straight to
 * EventEmitter.emit, with no filtering.
 */
package app.module.simple;

import app.model.ModuleRecord;
import app.module.ModuleInstance;

import event.EventEmitter;

/**
 * A plain module: a tag set on it goes to JavaScript as an event of that name.
 */
public class SimpleModuleInstance extends ModuleInstance {

    public SimpleModuleInstance(String moduleInstanceKey, ModuleRecord moduleRecord) {
        super(moduleInstanceKey, moduleRecord);
    }

    @Override
    public void setTag(String tagName, Object value) {
        EventEmitter.emit(tagName, value);
    }
}
