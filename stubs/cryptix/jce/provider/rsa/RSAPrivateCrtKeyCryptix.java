// Stand-in for the Cryptix JCE class cryptix.jce.provider.rsa.RSAPrivateCrtKeyCryptix: an RSA private
// key that holds its Chinese Remainder Theorem components.
package cryptix.jce.provider.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public class RSAPrivateCrtKeyCryptix implements RSAPrivateCrtKey
{
    private final BigInteger n, e, d, p, q, pe, qe, c;

    public RSAPrivateCrtKeyCryptix( BigInteger n, BigInteger e, BigInteger d, BigInteger p,
        BigInteger q, BigInteger pe, BigInteger qe, BigInteger c )
    {
        this.n = n;
        this.e = e;
        this.d = d;
        this.p = p;
        this.q = q;
        this.pe = pe;
        this.qe = qe;
        this.c = c;
    }

    public BigInteger getModulus( ) { return n; }
    public BigInteger getPublicExponent( ) { return e; }
    public BigInteger getPrivateExponent( ) { return d; }
    public BigInteger getPrimeP( ) { return p; }
    public BigInteger getPrimeQ( ) { return q; }
    public BigInteger getPrimeExponentP( ) { return pe; }
    public BigInteger getPrimeExponentQ( ) { return qe; }
    public BigInteger getCrtCoefficient( ) { return c; }
    public String getAlgorithm( ) { return "RSA"; }
    public String getFormat( ) { return null; }
    public byte[] getEncoded( ) { return null; }
}
