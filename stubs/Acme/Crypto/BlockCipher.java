// Stand-in for the ACME Labs class Acme.Crypto.BlockCipher, with only what LicenseBean calls.
package Acme.Crypto;

public abstract class BlockCipher
{
    public abstract int blockSize( );

    // Encrypts one block of in, from inOff, into out at outOff.
    public abstract void encrypt( byte[] in, int inOff, byte[] out, int outOff );

    // Decrypts one block of in, from inOff, into out at outOff.
    public abstract void decrypt( byte[] in, int inOff, byte[] out, int outOff );
}
