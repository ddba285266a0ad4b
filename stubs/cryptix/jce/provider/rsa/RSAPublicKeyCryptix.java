// Stand-in for the Cryptix JCE class cryptix.jce.provider.rsa.RSAPublicKeyCryptix: an RSA public key
// that holds its modulus and public exponent.
package cryptix.jce.provider.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class RSAPublicKeyCryptix implements RSAPublicKey
{
    private final BigInteger n, e;

    public RSAPublicKeyCryptix( BigInteger n, BigInteger e )
    {
        this.n = n;
        this.e = e;
    }

    public BigInteger getModulus( ) { return n; }
    public BigInteger getPublicExponent( ) { return e; }
    public String getAlgorithm( ) { return "RSA"; }
    public String getFormat( ) { return null; }
    public byte[] getEncoded( ) { return null; }
}
