// Stand-in for the Cryptix JCE class cryptix.jce.provider.CryptixCrypto: a provider, passed to
// getInstance and not installed for the whole JVM, that serves Signature "MD5WithRSA" and
// KeyPairGenerator "RSA" by handing the work on to the JDK's own MD5withRSA and RSA.
package cryptix.jce.provider;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

public class CryptixCrypto extends Provider
{
    public CryptixCrypto( )
    {
        super( "CryptixCrypto", "1.0", "Stand-in for the Cryptix JCE provider, on the JDK's RSA" );
        putService( new JdkService( this, "Signature", "MD5WithRSA" ) );
        putService( new JdkService( this, "KeyPairGenerator", "RSA" ) );
    }

    private static class JdkService extends Provider.Service
    {
        JdkService( Provider provider, String type, String algorithm )
        {
            super( provider, type, algorithm, JdkService.class.getName( ), null, null );
        }

        // Signature and KeyPairGenerator are their own SPIs: the JDK's engine serves as this one's.
        public Object newInstance( Object parameter ) throws NoSuchAlgorithmException
        {
            if ( getType( ).equals( "Signature" ) )
                return Signature.getInstance( "MD5withRSA" );
            return KeyPairGenerator.getInstance( "RSA" );
        }
    }
}
