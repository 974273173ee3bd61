/*
 * Turns script query objects into BoQuery and ThingSelection by converting them to native maps,
 * rendering those as JSON and mapping the JSON with JsonMapper. The V8 arguments are not released
 * here.
 */
package com.ixlalix.operations.jsengine.v8.utils;

import com.eclipsesource.v8.V8Object;

import app.model.BoQuery;
import app.model.ThingSelection;
import json.JsonMapper;
import util.JsonUtils;

/**
 * Reads query objects that scripts pass, with the same property names as the JSON form the
 * DataManager dispatcher reads.
 */
public class V8DomainObjectUtils {

    public static BoQuery convertV8Object2BOQuery(V8Object queryV8Object) {
        BoQuery query = new JsonMapper().fromJson(JsonUtils.toJson(V8Utils.optV8Object2NativeObject(queryV8Object)), BoQuery.class);
        // A non-null result is passed through BoQuery's copy constructor, while null stays null.
        return query != null ? new BoQuery(query) : null;
    }

    public static ThingSelection convertV8Object2BOCountQuery(V8Object countQueryV8Object) {
        return new JsonMapper().fromJson(JsonUtils.toJson(V8Utils.optV8Object2NativeObject(countQueryV8Object)), ThingSelection.class);
    }
}
