// Stand-in for the ACME Labs class Acme.Crypto.EncryptedOutputStream: encrypts byte for byte
// in 8-bit cipher feedback over the block cipher, from a register of zeros.
package Acme.Crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptedOutputStream extends FilterOutputStream
{
    private final BlockCipher cipher;
    private final byte[] register, pad;

    public EncryptedOutputStream( BlockCipher cipher, OutputStream out )
    {
        super( out );
        this.cipher = cipher;
        register = new byte[cipher.blockSize( )];
        pad = new byte[register.length];
    }

    public void write( int b ) throws IOException
    {
        cipher.encrypt( register, 0, pad, 0 );
        byte c = (byte) ( b ^ pad[0] );
        System.arraycopy( register, 1, register, 0, register.length - 1 );
        register[register.length - 1] = c;
        out.write( c );
    }
}
