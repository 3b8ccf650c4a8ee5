/**
 * A TEXT keyword with its value, as listed in the Keyword Selector.
 */

public class Keyword
{
    public String name;
    public String value;

    public Keyword(String name, String value) {
	this.name = name;
	this.value = value;
    }

    public String toString() {
	return name + " = " + value;
    }
}
