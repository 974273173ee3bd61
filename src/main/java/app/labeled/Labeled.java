/*
 * Declares an item that exposes a name and a value, both as strings.
 */
package app.labeled;

public interface Labeled
{
	public String getName();

	public String getValue();
}
