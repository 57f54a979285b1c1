/*
 * Empty class that declares no fields, methods or interfaces.
 */
package app.fenbeza;

public class Placeholder
{
}
