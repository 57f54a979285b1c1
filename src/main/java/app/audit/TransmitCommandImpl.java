/*
 * Transmit command data: the APDU to send and its expected response.
 */
package app.audit;

public class TransmitCommandImpl implements TransmitCommand {

    public String send;
    public String receive;

}
