package app.json.adapters;

import app.json.JsonDeserializationContext;
import app.json.JsonDeserializer;
import app.json.JsonElement;
import app.json.Gson;
import app.json.JsonSerializationContext;
import app.json.JsonSerializer;
import app.json.TypeAdapter;
import app.json.TypeAdapterFactory;
import app.json.internal.Streams;
import app.json.reflect.TypeToken;
import app.json.stream.JsonReader;
import app.json.stream.JsonWriter;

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
   * One context instance is passed to every serialize and deserialize call.
   */
  private final TreeTypeAdapter<T>.TreeContext context = new TreeContext();
  /**
   * Looked up on first use and then cached. It is needed only when the serializer or deserializer
   * is absent.
   */
  private TypeAdapter<T> delegate;

  public TreeTypeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
    this.serializer = serializer;
    this.deserializer = deserializer;
    this.gson = gson;
    this.typeToken = typeToken;
    this.skipPast = skipPast;
  }

  /**
   * Passing skipPast makes Gson return the next matching adapter after that factory, so this
   * adapter is not picked again for the same type.
   */
  private TypeAdapter<T> getDelegate() {
    TypeAdapter<T> d = delegate;
    return d != null
        ? d
        : (delegate = gson.getDelegateAdapter(skipPast, typeToken));
  }

  @Override public T read(JsonReader in)  {
    if (deserializer == null) {
      return getDelegate().read(in);
    }
    // The whole value is read into a tree first; a JSON null returns null without calling the
    // deserializer.
    JsonElement value = Streams.parse(in);
    if (value.isJsonNull()) {
      return null;
    }
    return deserializer.deserialize(value, typeToken.getType(), context);
  }

  @Override public void write(JsonWriter out, T value) {
    if (serializer == null) {
      getDelegate().write(out, value);
      return;
    }
    // The serializer never receives null; null is written as a JSON null instead.
    if (value == null) {
      out.nullValue();
      return;
    }
    JsonElement tree = serializer.serialize(value, typeToken.getType(), context);
    Streams.write(tree, out);
  }

  private final class TreeContext implements JsonSerializationContext, JsonDeserializationContext {

  }
}
