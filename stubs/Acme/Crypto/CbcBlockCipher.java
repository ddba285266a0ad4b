// Stand-in for the ACME Labs class Acme.Crypto.CbcBlockCipher: cipher-block chaining over
// the given block cipher, one block a call, the chain carried from one call to the next.
package Acme.Crypto;

public class CbcBlockCipher extends BlockCipher
{
    private final BlockCipher cipher;
    private final byte[] chain;

    public CbcBlockCipher( BlockCipher cipher )
    {
        this.cipher = cipher;
        chain = new byte[cipher.blockSize( )];
    }

    public void setIv( byte[] iv )
    {
        System.arraycopy( iv, 0, chain, 0, chain.length );
    }

    public int blockSize( )
    {
        return chain.length;
    }

    public void encrypt( byte[] in, int inOff, byte[] out, int outOff )
    {
        for ( int i = 0; i < chain.length; i++ )
            chain[i] ^= in[inOff + i];
        cipher.encrypt( chain, 0, chain, 0 );
        System.arraycopy( chain, 0, out, outOff, chain.length );
    }

    public void decrypt( byte[] in, int inOff, byte[] out, int outOff )
    {
        byte[] next = new byte[chain.length];
        System.arraycopy( in, inOff, next, 0, chain.length );
        cipher.decrypt( in, inOff, out, outOff );
        for ( int i = 0; i < chain.length; i++ )
            out[outOff + i] ^= chain[i];
        System.arraycopy( next, 0, chain, 0, chain.length );
    }
}
