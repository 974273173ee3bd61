/*
 * Gson adapter that reads and writes java.sql.Date as text of a month abbreviation, day and year.
 * Reading passes JSON null through as null, parses other text with the shared formatter and wraps
 * a ParseException in JsonSyntaxException; writing formats the value or emits null.
 */
package app.json.adapters;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * JSON adapter for {@link Date} in simple date format.
 *
 * <p>This adapter is limited to date only, ignoring any hour, minute, or second
 * information. It is locale specific.
 *
 */
public final class SqlDateTypeAdapter extends TypeAdapter<Date> {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Only an exact raw type match gets an adapter; for any other type null is returned, so Gson
      // tries its other factories.
      return type.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat is not thread-safe, so read and write are synchronized on this adapter; the
   * default locale and time zone apply.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  @Override public synchronized Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try {
      long utilTime = format.parse(in.nextString()).getTime();
      return new Date(utilTime);
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void write(JsonWriter out, Date value) throws IOException {
    out.value(value == null ? null : format.format(value));
  }
}
