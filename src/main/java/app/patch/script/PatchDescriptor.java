/*
 * Result of XmlPatchLoader: modules, a ScriptContext and an error ScriptBlock; getUpdateTypes
 * returns the actions list itself.
 */
package app.patch.script;

import java.util.List;

public class PatchDescriptor
{
	public List<Module> actions = null;
	public ScriptContext settings = null;
	public ScriptBlock error = null;

	public ScriptBlock getError() {
		return error; }

	public List<Module> getUpdateTypes() {
		return actions; }

}
