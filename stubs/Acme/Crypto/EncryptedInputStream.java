// Stand-in for the ACME Labs class Acme.Crypto.EncryptedInputStream: decrypts what
// EncryptedOutputStream wrote with the same key (8-bit cipher feedback over the block cipher).
package Acme.Crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream extends FilterInputStream
{
    private final BlockCipher cipher;
    private final byte[] register, pad;

    public EncryptedInputStream( BlockCipher cipher, InputStream in )
    {
        super( in );
        this.cipher = cipher;
        register = new byte[cipher.blockSize( )];
        pad = new byte[register.length];
    }

    public int read( byte[] b, int off, int len ) throws IOException
    {
        int read = in.read( b, off, len );
        for ( int i = off; i < off + read; i++ )
        {
            cipher.encrypt( register, 0, pad, 0 );
            System.arraycopy( register, 1, register, 0, register.length - 1 );
            register[register.length - 1] = b[i];
            b[i] ^= pad[0];
        }
        return read;
    }
}
