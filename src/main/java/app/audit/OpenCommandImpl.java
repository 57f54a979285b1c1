/*
 * Open command data: the AID to select and its expected response.
 */
package app.audit;

public class OpenCommandImpl implements OpenCommand {

    public String aid = null;
    public String receive = null;

    public OpenCommandImpl() {
        aid = null;
        receive = null;
    }

}
