package app.fenbeza;

/**
*
 * SystemCallComponent
*
* This interface is used by all FenbezaPatch Parser component. All component
* which is needed to use system call information must implement this interface.
*
*/
public interface SystemCallComponent
{
}
