/*
 * Registers both adapter factories on one Gson instance and checks that Gson picks them for
 * java.sql.Date and java.sql.Time and that each value survives a write and a read back.
 */
package app.json.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Time;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;

public class SqlDateTimeAdaptersTest {

  private final Gson gson = new GsonBuilder()
      .registerTypeAdapterFactory(SqlDateTypeAdapter.FACTORY)
      .registerTypeAdapterFactory(SqlTimeTypeAdapter.FACTORY)
      .create();

  @Test
  public void dateAndTimeRoundTrip() {
    Date date = Date.valueOf("2020-01-05");
    Time time = Time.valueOf("13:05:09");

    assertTrue(gson.getAdapter(Date.class) instanceof SqlDateTypeAdapter);
    assertTrue(gson.getAdapter(Time.class) instanceof SqlTimeTypeAdapter);
    assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
    assertEquals(time, gson.fromJson(gson.toJson(time), Time.class));
  }

  @Test(expected = JsonSyntaxException.class)
  public void malformedDateFails() {
    // The text Date.toString produces is rejected, so the adapter does not read that form.
    gson.fromJson("\"2020-01-05\"", Date.class);
  }
}
