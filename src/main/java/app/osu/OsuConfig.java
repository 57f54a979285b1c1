/*
 * Settings passed to OsuAgent.getInstance: either a ready access channel, or a terminal type whose
 * code picks the eSE terminal name, plus an optional modem controller.
 */
package app.osu;

import com.nxp.osu.ISecOsuAccess;

import modem.ModemController;

public class OsuConfig {
    /* access */
    public ISecOsuAccess access;
    /* spi or smb (si) terminal type */
    public TERMINAL_TYPE terminalType;
    public ModemController channel;

    public enum TERMINAL_TYPE {
        SPI(1),
        SMB(2),
        TERMINAL1(1),
        TERMINAL2(2),
        TERMINAL3(3);

        public int code;

        TERMINAL_TYPE(int type) {
            code = type;
        }
    }
}
