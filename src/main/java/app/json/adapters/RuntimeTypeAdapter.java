package app.json.adapters;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Adapts values whose runtime type may differ from their declaration type.
 *
 */
final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
  private final Gson gson;

  private final TypeAdapter<T> delegate;
  private final Type declaredType;

  RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type declaredType) {
    this.gson = gson;
    this.delegate = delegate;
    this.declaredType = declaredType;
  }

  /**
   * Only class-like declared types are replaced. Parameterized and generic array types stay as
   * declared, as do null values.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private Type getRuntimeType(Type type, Object value) {
    // For a non-null value declared as Object, a type variable or a class,
    // the value's own class is used instead.
    if (value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
      type = value.getClass();
    }
    return type;
  }

  /**
   * Reading always uses the declared-type adapter, since the runtime type is unknown until the
   * value is parsed.
   */
  @Override public T read(JsonReader in) throws IOException {
    return delegate.read(in);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override public void write(JsonWriter out, T value) throws IOException {
    // Order of preference for choosing type adapters
    // First preference: a type adapter registered for the runtime type
    // Second preference: a type adapter registered for the declared type
    // Third preference: reflective type adapter for the runtime type (if it is a subclass of the declared type)
    // Fourth preference: reflective type adapter for the declared type

    TypeAdapter chosen = delegate;
    Type runtimeType = getRuntimeType(declaredType, value);
    // This is an identity check. A null value, or one whose class is the declared class, skips the
    // lookup and uses delegate.
    if (runtimeType != declaredType) {
      TypeAdapter runtimeTypeAdapter = gson.getAdapter(TypeToken.get(runtimeType));
      if (!(runtimeTypeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        // The user registered a type adapter for the runtime type, so we will use that
        chosen = runtimeTypeAdapter;
      } else if (!(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        // The user registered a type adapter for Base class, so we prefer it over the
        // reflective type adapter for the runtime type
        chosen = delegate;
      } else {
        // Use the type adapter for runtime type
        chosen = runtimeTypeAdapter;
      }
    }
    chosen.write(out, value);
  }

}
