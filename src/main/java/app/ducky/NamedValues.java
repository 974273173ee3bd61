/*
 * Holds a label and six double values addressed by index 0 to 5. Unset values read as 0.0, and any
 * other index throws ArrayIndexOutOfBoundsException.
 */
package app.ducky;

public class NamedValues {
    private final double[] values = new double[6];
    private final String label;

    public NamedValues(String label)
    {
        this.label = label;
    }

    public double getValue(int index)
    {
        return values[index];
    }

    public String getLabel()
    {
        return label;
    }

    public void setValue(int index, double value)
    {
        values[index] = value;
    }
}
