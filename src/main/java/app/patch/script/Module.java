/*
 * Named, versioned unit holding a list of Identifiable items; getDescription and getVersion return
 * the fields directly.
 */
package app.patch.script;

import java.util.List;

/**
 * Module class definition
 */
public class Module
{
	// block parameters
	public List<Identifiable> items = null;
	public String name = null;
	public String version = null;
	public String description = null;

	public String getDescription() {
		return description; }

	public String getVersion() {
		return version; }

}
