/*
 * Gson adapter that reads and writes java.sql.Time as 12-hour clock text with an AM/PM marker.
 * JSON null maps to null both ways, and unparseable text becomes a JsonSyntaxException.
 */
package app.json.adapters;

import java.io.IOException;
import java.sql.Time;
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
 * JSON adapter for java.sql.Time in 12-hour clock format. Other time formats
 * are not supported by this adapter.
 *
 */
public final class SqlTimeTypeAdapter extends TypeAdapter<java.sql.Time> {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Exact raw type match only; other types get null so Gson looks further.
      return type.getRawType() == java.sql.Time.class ?
          (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * hh is the hour from 01 to 12 and a the AM/PM marker; the parsed text carries only a time of
   * day, so the date part comes from the formatter's defaults. Shared state, hence the
   * synchronized methods.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  @Override public synchronized Time read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try {
      java.util.Date date = format.parse(in.nextString());
      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void write(JsonWriter out, Time value) throws IOException {
    out.value(value == null ? null : format.format(value));
  }
}
