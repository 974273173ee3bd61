/*
 * Gson adapter that converts values through a user JsonSerializer and JsonDeserializer by way of a
 * JsonElement tree. For whichever side is missing, it falls back to the next adapter Gson offers
 * after skipPast. Reading parses the whole value into a tree first; writing serializes to a tree,
 * then streams it out. The inner context lets user code convert nested values with the same Gson
 * instance.
 */
package app.json.adapters;

import java.io.IOException;
import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.Gson;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Adapter that converts objects using a serializer and deserializer.
 *
 */
public final class TreeTypeAdapter<T> extends TypeAdapter<T> {
  private final JsonSerializer<T> serializer;
  private final JsonDeserializer<T> deserializer;
  final Gson gson;
  private final TypeToken<T> typeToken;
  private final TypeAdapterFactory skipPast;
  /**
   * One context serves both directions, since it only forwards to gson.
   */
  private final TreeTypeAdapter<T>.TreeContext context = new TreeContext();
  private TypeAdapter<T> delegate;

  public TreeTypeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
    this.serializer = serializer;
    this.deserializer = deserializer;
    this.gson = gson;
    this.typeToken = typeToken;
    this.skipPast = skipPast;
  }

  /**
   * Looked up on first need and cached; getDelegateAdapter skips factories up to skipPast, so this
   * adapter is not returned to itself.
   */
  private TypeAdapter<T> getDelegate() {
    TypeAdapter<T> d = delegate;
    return d != null
        ? d
        : (delegate = gson.getDelegateAdapter(skipPast, typeToken));
  }

  @Override public T read(JsonReader in) throws IOException {
    if (deserializer == null) {
      return getDelegate().read(in);
    }
    JsonElement value = Streams.parse(in);
    // JSON null never reaches the deserializer; it reads as null.
    if (value.isJsonNull()) {
      return null;
    }
    return deserializer.deserialize(value, typeToken.getType(), context);
  }

  @Override public void write(JsonWriter out, T value) throws IOException {
    if (serializer == null) {
      getDelegate().write(out, value);
      return;
    }
    // Null values are written as JSON null without calling the serializer.
    if (value == null) {
      out.nullValue();
      return;
    }
    JsonElement tree = serializer.serialize(value, typeToken.getType(), context);
    Streams.write(tree, out);
  }

  private final class TreeContext implements JsonSerializationContext, JsonDeserializationContext {
    @Override public JsonElement serialize(Object src) {
      return gson.toJsonTree(src);
    }
    @Override public JsonElement serialize(Object src, Type typeOfSrc) {
      return gson.toJsonTree(src, typeOfSrc);
    }
    @Override public <R> R deserialize(JsonElement json, Type typeOfT) {
      return gson.fromJson(json, typeOfT);
    }
  }
}
