/*
 * Empty class; parsers store a new instance on a patch after reading a signature element.
 */
package app.fenbeza;

public class CustomerSignature
{
}
