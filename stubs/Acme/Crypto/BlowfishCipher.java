// Stand-in for the ACME Labs class Acme.Crypto.BlowfishCipher: Blowfish on one 8-byte block,
// handed on to the JDK's Blowfish (ECB, no padding).
package Acme.Crypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishCipher extends BlockCipher
{
    private final Cipher encrypter, decrypter;

    public BlowfishCipher( String key ) throws GeneralSecurityException
    {
        this( key.getBytes( ) );
    }

    public BlowfishCipher( byte[] key ) throws GeneralSecurityException
    {
        SecretKeySpec spec = new SecretKeySpec( key, "Blowfish" );
        encrypter = Cipher.getInstance( "Blowfish/ECB/NoPadding" );
        encrypter.init( Cipher.ENCRYPT_MODE, spec );
        decrypter = Cipher.getInstance( "Blowfish/ECB/NoPadding" );
        decrypter.init( Cipher.DECRYPT_MODE, spec );
    }

    public int blockSize( )
    {
        return 8;
    }

    public void encrypt( byte[] in, int inOff, byte[] out, int outOff )
    {
        crypt( encrypter, in, inOff, out, outOff );
    }

    public void decrypt( byte[] in, int inOff, byte[] out, int outOff )
    {
        crypt( decrypter, in, inOff, out, outOff );
    }

    private void crypt( Cipher cipher, byte[] in, int inOff, byte[] out, int outOff )
    {
        try {
            cipher.doFinal( in, inOff, blockSize( ), out, outOff );
        } catch ( GeneralSecurityException e ) {
            throw new IllegalStateException( e );
        }
    }
}
