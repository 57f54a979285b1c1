/*
 * Pairs each terminal kind with a code; codes repeat, as with SPI and TERMINAL1.
 */
package unnamed;

public enum TerminalKind {
    SPI( 1 ),
    SMB( 2 ),
    TERMINAL1( 1 ),
    TERMINAL2( 2 ),
    TERMINAL3( 3 );

    public final  int code;

    TerminalKind( int code ) {
        this.code = code;
    }
}
