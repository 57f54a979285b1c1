/*
 * Mutable name-value string pair with setters; both fields start as null.
 */
package app.patch.script;

/**
 * Attribute class definition
 */
public class Attribute
{
	public String value = null;
	public String name  = null;

	public void setValue(String s) {value = s; }
	public void setName(String s) {name = s; }
}
