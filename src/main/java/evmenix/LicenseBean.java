/*
 * Builds and reads protected license files, creates the random symmetric key string and the RSA
 * key-pair file used to make them, and reports each outcome through the message field.
 * GenerateLicFile splits the dash-stripped symmetric key into a stream key, a CBC IV and a CBC
 * key. It then Blowfish-CBC encrypts the content, signs that hex text with MD5WithRSA using the
 * key-pair file, joins cipher and signature as two CRLF lines, stream-encrypts the result and
 * writes it as 64-character hex lines. DecryptLicFile undoes each step in reverse order, verifying
 * the signature against a built-in public key before CBC decryption. Every public operation first
 * resets message, so getMessage must be read after the call it concerns.
 */
package evmenix;

import Acme.Crypto.BlowfishCipher;
import Acme.Crypto.CbcBlockCipher;
import Acme.Crypto.EncryptedInputStream;
import Acme.Crypto.EncryptedOutputStream;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.jce.provider.rsa.RSAPrivateCrtKeyCryptix;
import cryptix.jce.provider.rsa.RSAPublicKeyCryptix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;
import java.util.Vector;

/**
 * JavaBean License.
 *
 * Note:
 * All sensitive info are saved in encrypted format. This class does the
 * encryption or decryption.
 */

public class LicenseBean implements Serializable
{
    /**
     * Reset value for message at the start of each public operation, and rtrim's result when
     * nothing survives trimming.
     */
    private static final String DEFAULT   = "";
    /**
     * Holds error text after any failed call, the decrypted license text after a successful
     * DecryptLicFile, and stays at DEFAULT after a successful GenerateLicFile or GenerateKeyPair.
     */
    private String message              = DEFAULT;
    /**
     * When true, key parts, ciphertexts, signatures and plaintext licenses are printed to standard
     * output.
     */
    private boolean debug               = false;

    public LicenseBean( )
    {
        debug = false;
    }

    public LicenseBean( boolean debug )
    {
        this.debug = debug;
    }

    /**
     * Callers read this after each public call: on false it explains the failure, and after
     * DecryptLicFile returns true it is the license content.
     */
    public String getMessage()
    {
        return this.message;
    }

    /**
     * Produces 71 characters: six groups of 11 random characters from the 64-character pattern,
     * joined by five dashes. The pattern has no dash, so stripNoise always leaves 66 characters.
     * The license methods split those 13 / 8 / 45 into stream key, CBC IV and CBC key.
     */
    public String GenerateSymKey( )
    {
        String pattern = "ABCDEFG12345HIJKLMNOPQ67890RSTUVWXYZabcdefghi+jklmnopqrstu*vwxyz";
        final char dash = '-';

        int pattern_len = pattern.length( );
        char key [] = new char[71]; /* 6 groups of 11 chars, separated by 5 dashes */

        // Draws each character from SecureRandom, and every pattern index 0..63 is equally likely.
        Random rand = new SecureRandom( );
        for( int row = 0; row < 6; row++ )
        {
            // Each group takes 11 characters plus one dash slot, so it starts at a multiple of 12.
            // Row 5 starts at 60 and fills 60..70, the last slot of the array, which is why no
            // dash follows it.
            int offset = row * ( 8 + 3 + 1 );
            for( int col = 0; col < 11; col++ )
            {
                key[offset+col] = pattern.charAt( rand.nextInt( pattern_len ) );
            }
            if( row < 5 )
            {
                key[offset+11] = dash;
            }
        }

        return  new String( key );
    }

    /**
     * Drops every '-' and keeps every other character, spaces included, so a key works with or
     * without its group separators.
     */
    private String stripNoise( String in )
    {
        StringBuffer out = new StringBuffer( );
        char [] ins = in.toCharArray( );

        for( int i=0; i < ins.length; i++ )
        {
            if( ins[i] == '-' )
                continue;

            out.append( ins[i] );
        }

        return out.toString( );
    }

    /**
     * Returns true only after the whole chain passes: stream decrypt, split into two lines, RSA
     * signature check, then CBC decrypt. Each stage that fails sets message and returns false at
     * once, so later stages never run on unverified data.
     */
    public boolean DecryptLicFile( String LicFile, String symKey )
    {
        message = DEFAULT;
        //Get rid all the dashes in the key
        symKey = stripNoise( symKey );

        //streamKey: 0 --> 12
        //CBCIV: 13 --> 20
        //CBCKEY: 21 --> end

        String streamKey = null, CBCIV = null, CBCKey = null;

        try {
            // A stripped key shorter than 21 characters makes one of these substrings throw, which
            // is reported through message. The same split is used in GenerateLicFile, so both
            // calls must receive the same key.
            streamKey = symKey.substring( 0, 13 );
            CBCIV = symKey.substring( 13, 21 );
            CBCKey = symKey.substring( 21 );
            if ( debug )
            {
                System.out.println( "CBC BF Key = [" + CBCKey + "] Len = " + CBCKey.length( ) );
                System.out.println( "CBC BF IV = [" + CBCIV + "] Len = " + CBCIV.length( ) );
                System.out.println( "Stream BF Key = [" + streamKey + "] Len = " + streamKey.length( ) );
            }
        } catch ( IndexOutOfBoundsException OOX )
        {
            message = "Can not dissemble symmetric key " + symKey + " into stream and CBC keys: " +
                OOX.toString( );
            return false;
        }

        BufferedReader licFileReader = null;
        try
        {
            StringBuffer cipherLic = new StringBuffer( );
            licFileReader = new BufferedReader( new FileReader( new File( LicFile) )  );
            String line;
            // readLine drops the line endings and the lines are concatenated, which undoes the
            // 64-character wrapping done by GenerateLicFile.
            while ( ( line = licFileReader.readLine( ) ) != null) {
                cipherLic.append( line );
            }
            String lic = cipherLic.toString( );
            if (debug)
            {
                System.out.println( "========== CIPHER LECENSE START ==============" );
                System.out.println( lic );
                System.out.println( "========== CIPHER LECENSE END ==============" );
            }
            cipherLic = null;
            line = null;

            String rawLic = null;
            try
            {
                // The 13-character streamKey string keys Blowfish directly, while the CBC stage
                // keys on an MD5 digest. The input must be the hex text that streamBFEncrypt
                // produced.
                rawLic = streamBFDecrypt( new BlowfishCipher( streamKey ), lic );
                lic = null;

                if (debug)
                {
                    System.out.println( "========== PLAIN LECENSE START ==============" );
                    System.out.println( rawLic );
                    System.out.println( "========== PLAIN LECENSE END ==============" );
                }
            }
            catch( Exception e )
            {
                message = "Failed to do stream decryption: " + e.toString( );
                return false;
            }

            BufferedReader licRawReader = null;
            RSAPublicKeyCryptix RSAPublicKeyObj = null;
            String CBCCipher = null;
            String Sign = null;
            try
            {
                // Modulus N of the RSA public key that verifies the license signature
                final byte N[] = { 0 }; // placeholder for the RSA public modulus bytes
                // BigInteger(byte[]) reads big-endian two's complement, so a modulus whose top
                // byte has its high bit set needs a leading zero byte to stay positive. The
                // exponent bytes {1,0,1} give 65537.
                BigInteger ModulusN = new BigInteger( N );
                // RSA public exponent: 65537
                final byte E[] = { 1, 0, 1 };
                BigInteger PublicKeyE = new BigInteger( E );
                RSAPublicKeyObj = new RSAPublicKeyCryptix( ModulusN, PublicKeyE );

                licRawReader = new BufferedReader( new StringReader( rawLic ) );
                // The first plaintext line is the hex-ascii CBC ciphertext and the second is the
                // hex signature, as laid out by GenerateLicFile. If either line is missing,
                // readLine gives null, and the resulting NullPointerException is caught here in
                // debug mode or by the signature check otherwise.
                CBCCipher = licRawReader.readLine( );
                Sign = licRawReader.readLine( );
                rawLic = null;

                if ( debug )
                {
                    System.out.println( "The CBC block cipher in Lic. = [" + CBCCipher + "] Len = " +
                        CBCCipher.length( ) );
                    System.out.println( "The sign in Lic. = [" + Sign + "] Len = " + Sign.length( ) );
                }
            }
            catch( Exception cx )
            {
                message = "Failed to do stream decryption: "  + cx.toString( ) ;
                return false;
            }
            finally
            {
                if ( licRawReader != null )
                {
                    try {
                        licRawReader.close( );
                    } catch( Exception ignored ) {}
                    licRawReader = null;
                }
            }

            try {
                // The signature covers the hex-ascii CBC text itself, not the decrypted license,
                // so verification happens before any CBC decryption. A mismatch returns false.
                if( rsaVerify( CBCCipher.getBytes( ), stringToBytes( Sign ), RSAPublicKeyObj ) )
                {
                    if ( debug )
                    {
                        System.out.println( "RSA signature is verified" );
                    }
                }
                else
                {
                    message =  "Failed to verify digital signature in license file " + LicFile;
                    return false;
                }
            }
            catch( Exception cx )
            {
                message =  "Failed to verify digital signature in license file " + LicFile + ": " + cx.toString( ) ;
                return false;
            }
            finally
            {
                Sign = null;
            }

            String realLic = null;
            try
            {
                // Decryption uses the IV and key parts from the same symmetric key that produced
                // the stream key.
                realLic = cbcBFDecrypt( CBCIV, CBCKey, CBCCipher );
            }
            catch( Exception cx )
            {
                message = "Failed to do CBC BF decryption: " +  cx.toString( );
                return false;
            }

            // On success the plaintext license is handed back through message rather than
            // returned.
            message = realLic;
        } catch( Exception ist )
        {
            // Reached for errors opening or reading the license file, and for any exception not
            // caught by the inner stages.
            message = "Failed to read license file " + LicFile + ": " + ist.toString( );
            return false;
        }
        finally
        {
            if( licFileReader != null )
            {
                try { licFileReader.close( ); } catch ( Exception ign ) {}
                licFileReader = null;
            }
        }

        return true;
    }

    /**
     * Decodes the percent-style hex text back to bytes, keys Blowfish with the 16-byte MD5 digest
     * of the key string, and decrypts block by block through one CBC object set to the IV bytes.
     * The '\n' padding added by cbcBFEncrypt is removed by rtrim, so newlines that ended the
     * original content are removed as well.
     */
    private String cbcBFDecrypt( String iv, String key, String cipher  ) throws Exception
    {
        String plainTxt = null;
        byte cipherTxt[] = decodeHexAscii( cipher );
        byte md5Key[] = MD5HashBytes( key );

        CbcBlockCipher CBC = new CbcBlockCipher( new BlowfishCipher( md5Key ) );
        CBC.setIv( iv.getBytes( ) );

        int blocksize = CBC.blockSize( );

        byte plain[] = new byte[cipherTxt.length];
        byte tmp[] = new byte[blocksize];

        // Ciphertext from cbcBFEncrypt is a whole number of 8-byte Blowfish blocks, so this
        // rounded-up count equals length / blocksize for such input.
        int numblocks = (plain.length + blocksize - 1) / blocksize;
        for (int block = 0; block < numblocks; block++)
        {
            CBC.decrypt(cipherTxt, block * blocksize, tmp, 0);
            for (int ii = 0; ii < blocksize; ii++)
            {
                plain[block * blocksize + ii] = tmp[ii];
            }
        }

        // Each block is passed in order through the same CBC object, and the plaintext bytes
        // become a String in the platform default charset.
        plainTxt = new String( plain );
        plainTxt = rtrim( plainTxt, '\n' );
        return plainTxt;
    }

    /**
     * Reverses encodeHexAscii: "%XY" becomes one byte, '+' becomes a space, and any other
     * character is kept as its low 8 bits. For example, "%C3+a" becomes 0xC3, 0x20, 'a'. A '%'
     * without two characters after it is kept as a literal '%'.
     */
    private byte[] decodeHexAscii(String s) throws Exception
    {
        if( s == null )
            throw new RuntimeException( "The cipher text is null" );

        int len = s.length();
        Vector v = new Vector();

        for (int i = 0; i < len; i++)
        {
            byte b = 0;

            char c = s.charAt(i);
            switch (c)
            {
                case '%':
                    // For "%41" at the very end of the input, i is len-3, so i+2 is len-1 and the
                    // escape is decoded. For "%4" at the end, the '%' is copied unchanged.
                    if( i + 2 < len )
                    {
                        i += 2;
                        byte b1 = asciiToHexDigit(s.charAt(i - 1));
                        byte b2 = asciiToHexDigit(s.charAt(i));
                        // Combines the high and low nibbles: '4','1' gives 0x40 | 0x01 = 0x41.
                        b = (byte)((((b1 & 0x0F) << 4) & 0xF0) | (b2 & 0x0F));
                    }
                    else
                    {
                        b = (byte)c;
                    }
                    break;
                case '+':
                    b = (byte)' ';
                    break;
                default:
                    b = (byte)c;
                    break;
            }
            // Bytes are collected in a Vector because escapes make the output shorter than the
            // input by an amount that is not known in advance.
            v.addElement(new Byte(b));
        }

        len = v.size();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++)
            bytes[i] = ( (Byte) v.elementAt(i)).byteValue();

        return bytes;
    }

    /**
     * Scans backwards for the last character that is not ch and keeps everything up to it, so
     * "ab\n\n" with '\n' gives "ab". Null is returned unchanged, and input made only of ch, or
     * empty input, gives DEFAULT.
     */
    private String rtrim( String ipt, char ch )
    {
        if ( ipt == null ) return ipt;

        int len = ipt.length( );
        while( --len >= 0 )
        {
            if ( ipt.charAt( len ) != ch )
                return ipt.substring( 0, len + 1 );
        }

        return DEFAULT;
    }

    /**
     * Uses MD5WithRSA through a new Cryptix provider instance, the same algorithm rsaSign uses,
     * and returns verify's result. A malformed signature may throw instead of returning false.
     */
    private boolean rsaVerify( byte message[], byte signature[], java.security.interfaces.RSAPublicKey RSAPublicKeyObj )
        throws Exception
    {
        CryptixCrypto cc = new CryptixCrypto( );
        Signature JCESignature = Signature.getInstance( "MD5WithRSA", cc );
        // Verify the signature
        JCESignature.initVerify( RSAPublicKeyObj );
        JCESignature.update( message, 0, message.length );
        return  JCESignature.verify( signature );
    }

    /**
     * On success it returns true with message left at DEFAULT; any failing stage sets message and
     * returns false. rsaKeyPairFile must hold the eight lines written by GenerateKeyPair. A
     * license file is written only after every earlier stage succeeds, so a partial file can
     * appear only if writing itself fails.
     */
    public boolean GenerateLicFile( String LicFile, String symKey, String rsaKeyPairFile,
        String LicContent  )
    {
        message = DEFAULT;
        //Get rid all the dashes in the key
        symKey = stripNoise( symKey );

        //streamKey: 0 --> 12
        //CBCIV: 13 --> 20
        //CBCKEY: 21 --> end

        String streamKey = null, CBCIV = null, CBCKey = null;

        try {
            streamKey = symKey.substring( 0, 13 );
            CBCIV = symKey.substring( 13, 21 );
            CBCKey = symKey.substring( 21 );
            if ( debug )
            {
                System.out.println( "CBC BF Key = [" + CBCKey + "] Len = " + CBCKey.length( ) );
                System.out.println( "CBC BF IV = [" + CBCIV + "] Len = " + CBCIV.length( ) );
                System.out.println( "Stream BF Key = [" + streamKey + "] Len = " + streamKey.length( ) );
            }
        } catch ( IndexOutOfBoundsException OOX )
        {
            message = "Can not dissemble symmetric key " + symKey + " into stream and CBC keys: " +
                OOX.toString( );
            return false;
        }

        String CBCCipher = null;
        try {
            // CBC encryption comes first because the RSA signature is computed over this hex
            // ciphertext, which DecryptLicFile checks before decrypting.
            CBCCipher = cbcBFEncrypt( CBCIV, CBCKey, LicContent );
            if (debug)
            {
                System.out.println( "CBC BF Cipher = [" + CBCCipher + "] Len = " + CBCCipher.length( ) );
            }
        }
        catch( Exception bx )
        {
            message = "Can not do CBC encryption " + bx.toString( );
            return false;
        }

        // Restore the RSA key pair from the file written by GenerateKeyPair.
        BufferedReader restoreKeyReader = null;
        BigInteger N = null;
        BigInteger E = null;
        BigInteger D = null;
        BigInteger P = null;
        BigInteger Q = null;
        BigInteger PE = null;
        BigInteger QE = null;
        BigInteger C = null;
        RSAPrivateCrtKey RSAPrivateSubKey = null;
        RSAPublicKeyCryptix RSAPublicSubKey = null;
        try {
            // The eight lines are read in the order GenerateKeyPair writes them: N, E, D, P, Q,
            // PE, QE, C. A missing or empty line makes stringToBigInt throw, which is caught
            // below.
            restoreKeyReader = new BufferedReader( new FileReader( new File( rsaKeyPairFile ) ) );

            N = stringToBigInt( restoreKeyReader.readLine( ) );
            E = stringToBigInt( restoreKeyReader.readLine( ) );
            D = stringToBigInt( restoreKeyReader.readLine( ) );
            P = stringToBigInt( restoreKeyReader.readLine( ) );
            Q = stringToBigInt( restoreKeyReader.readLine( ) );
            PE = stringToBigInt( restoreKeyReader.readLine( ) );
            QE = stringToBigInt( restoreKeyReader.readLine( ) );
            C = stringToBigInt( restoreKeyReader.readLine( ) );

            // The public key is built only so rsaSign can check the new signature before it is
            // used.
            RSAPublicSubKey = new RSAPublicKeyCryptix( N, E );
            RSAPrivateSubKey = new RSAPrivateCrtKeyCryptix( N, E, D, P, Q, PE, QE, C );
        }
        catch (Throwable ball2)
        {
            message = "Fail to restore the saved RSA key pair. The error message is: " +
                ball2.toString( );
            return false;
        }
        finally
        {
            if(restoreKeyReader != null)
            {
                try{restoreKeyReader.close( );}catch ( Exception ignore ){}
                restoreKeyReader = null;
            }
        }

        String strSign = null;
        try
        {
            // rsaSign throws if its own verification fails, so a key file whose parts do not
            // belong together stops here.
            byte[] Sign = rsaSign( CBCCipher.getBytes( ), RSAPublicSubKey, RSAPrivateSubKey );
            strSign = bytesToString( Sign );
            Sign = null;
            if ( debug )
            {
                System.out.println( "RSA Signuature of CBC BF cipher = [" + strSign + "] Len = " +
                    strSign.length( ) );
            }
        }
        catch ( Throwable ball3 )
        {
            message = "Failed to generate digital signature using restored RSA key pair: " +
                ball3.toString( );
            return false;
        }

        // Layout: CBC hex line, CRLF, signature hex line, CRLF. DecryptLicFile reads it back as
        // exactly two lines.
        StringBuffer rawLic = new StringBuffer( );
        try {
            rawLic.append( CBCCipher ); //+ [CR][LF]
            rawLic.append( "\r\n" );
            rawLic.append( strSign ); //+ [CR][LF]
            rawLic.append( "\r\n" );
        }
        catch( Exception e2 )
        {
            message = "Failed when plain generate license content " + e2.toString( );
            return false;
        }

        String cipherLic = null;
        try {
            if (debug)
            {
                System.out.println( "========== PLAIN LECENSE START ==============" );
                System.out.println( rawLic.toString( ) );
                System.out.println( "========== PLAIN LECENSE END ==============" );
            }
            // streamBFEncrypt decrypts its own output and throws unless the round trip gives back
            // this text.
            cipherLic = streamBFEncrypt( streamKey, rawLic.toString( ) );
            if (debug)
            {
                System.out.println( "========== CIPHER LECENSE START ==============" );
                System.out.println( cipherLic );
                System.out.println( "========== CIPHER LECENSE END ==============" );
            }
        }
        catch( Exception e3 )
        {
            message = "Failed to do stream encryption " + e3.toString( );
            return false;
        }

        PrintWriter licFileWriter = null;
        try {
            licFileWriter = new PrintWriter( new FileWriter( new File( LicFile ) ) );

            // Wraps the hex ciphertext at 64 characters. For a length of 150, chunkLines is 2 and
            // left is 22, giving two full lines and a 22-character third line.
            int charPerLine = 64;
            int len = cipherLic.length( );
            int chunkLines = len / charPerLine;
            int left = len % charPerLine;

            for ( int i=0; i < chunkLines; i++ )
            {
                licFileWriter.println(  cipherLic.substring( i * charPerLine, ( i + 1 ) * charPerLine ) );
            }
            if ( left > 0 )
            {
                licFileWriter.println( cipherLic.substring( chunkLines * charPerLine ) );
            }

            // PrintWriter methods report write errors through checkError rather than exceptions,
            // so exceptions reaching the catch come from opening the FileWriter.
            licFileWriter.flush( );
        } catch( Exception fx )
        {
            message = "Failed to write out encrypted license into license file " + LicFile + ": " +
                fx.toString( );
            return false;
        }
        finally
        {
            if( licFileWriter != null )
            {
                try {licFileWriter.close( );} catch ( Exception ign ) {}
                licFileWriter = null;
            }
        }

        return true;
    }

    /**
     * Encrypts with one Blowfish instance and decrypts with a separate one built from the same
     * key, so the check starts from fresh state. It returns the cipher only when the decryption
     * equals plain, and throws otherwise.
     */
    private String streamBFEncrypt( String key, String plain ) throws Exception
    {
        String cipher = streamBFEncrypt( new BlowfishCipher( key ), plain );
        //Verify
        String decrypted = streamBFDecrypt( new BlowfishCipher( key ), cipher );

        if ( decrypted.equals( plain ) )
        {
            return cipher;
        }

        throw new RuntimeException( "Failed to verify generated cipher" );
    }

    /**
     * Turns the hex text into bytes, reads them back through EncryptedInputStream in chunks of up
     * to 4096 bytes, and appends each chunk as a String in the platform default charset. The loop
     * stops when read returns 0 or -1.
     */
    private String streamBFDecrypt( BlowfishCipher encrypt, String cipher ) throws Exception
    {
        ByteArrayInputStream input = new ByteArrayInputStream( stringToBytes( cipher ) );
        EncryptedInputStream EIS = new EncryptedInputStream( encrypt, input );

        StringBuffer decrypted = new StringBuffer( );
        byte raw[] = new byte[4096];
        byte readbytes[] = null;

        int realRead;
        while ( ( realRead = EIS.read( raw ) ) > 0 )
        {
            // Only the realRead bytes just filled are copied, so leftover bytes from a previous,
            // longer read are never appended.
            readbytes = new byte[realRead];
            for( int i = 0; i < realRead; i++ )
            {
                readbytes[i] = raw[i];
            }

            decrypted.append( new String(readbytes ) );
        }

        try{EIS.close( );}catch ( Exception ig ){}

        return decrypted.toString( );
    }

    /**
     * The plaintext's default-charset bytes go through EncryptedOutputStream into memory. The
     * stream is flushed and closed before the buffer is read, and the result is upper-case hex
     * with two digits per byte.
     */
    private String streamBFEncrypt( BlowfishCipher encrypt, String plain ) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream( );
        EncryptedOutputStream EOS = new EncryptedOutputStream( encrypt, baos );
        EOS.write( plain.getBytes( ) );
        EOS.flush( );

        try{EOS.close( );}catch (Exception ignore){}

        String cipher = bytesToString( baos.toByteArray( ) );
        return cipher;
    }

    /**
     * Signs with the private key, then checks the result with a new Signature object and the
     * public key. The signature is returned only if that check passes; otherwise it throws, so a
     * mismatched key pair never yields a signature.
     */
    private byte[] rsaSign( byte raw_content[],  java.security.interfaces.RSAPublicKey RSAPublicKeyObj,
        java.security.interfaces.RSAPrivateCrtKey RSAPrivateKeyObj ) throws Exception
    {
        CryptixCrypto cc = new CryptixCrypto();

        Signature JCESignature = Signature.getInstance("MD5WithRSA", cc);
        //Do initSign and then update and then Sign
        JCESignature.initSign(RSAPrivateKeyObj);
        JCESignature.update( raw_content, 0, raw_content.length );
        byte signature_bits[] = JCESignature.sign( );

        // Then I need to initialize it again to verify the signature
        JCESignature = Signature.getInstance("MD5WithRSA", cc);
        // Then I verify the signature
        JCESignature.initVerify( RSAPublicKeyObj );
        JCESignature.update( raw_content, 0, raw_content.length );
        boolean status = JCESignature.verify( signature_bits );
        if ( status )
        {
            return signature_bits;
        }
        else
        {
            throw new RuntimeException( "Can not verify digital signature" );
        }
    }

    /**
     * Keys Blowfish with the MD5 digest of key, sets the IV from iv's bytes, pads the text with
     * '\n' to whole blocks, encrypts block by block and encodes the result with encodeHexAscii.
     */
    private String cbcBFEncrypt( String iv, String key, String plainTxt ) throws Exception
    {
        String cipher = null;

        byte md5Key[] = MD5HashBytes( key );

        CbcBlockCipher CBC = new CbcBlockCipher( new BlowfishCipher( md5Key ) );

        CBC.setIv( iv.getBytes( ) );

        // Do CBC BF encryption
        // Prepare the plain text: 64 bit BF CBC mode, pad plain text to aliment with 8 bytes boundary
        int blocksize = CBC.blockSize( );

        int len = plainTxt.length( );

        // Padding example: 13 characters with an 8-byte block gets 3 newlines, making 16 bytes and
        // two blocks. Empty text stays empty, gives no blocks and encodes to an empty string.
        while ( len % blocksize != 0 )
        {
            plainTxt += '\n';
            len++;
        }

        byte[] plain = new byte[len];

        for ( int i=0; i < plain.length; i++ )
        {
            //No need for multibyte version.
            plain[i] = (byte)plainTxt.charAt( i );
        }

        byte tmp[] = new byte[blocksize];

        int numblocks = len / blocksize;
        byte[] cipherTxt = new byte[len];

        for (int block = 0; block < numblocks; block++)
        {
            // Each block goes through the same CBC object that was given the IV, in order from
            // block 0.
            CBC.encrypt(plain, block * blocksize, tmp, 0);

            for (int ii = 0; ii < blocksize; ii++)
            {
                cipherTxt[block * blocksize + ii] = tmp[ii];
            }
        }

        //Convert cipherTxt to ASCII output
        cipher = encodeHexAscii( cipherTxt );

        return cipher;
    }

    /**
     * Keeps ASCII letters and digits as they are, writes a space as '+', and writes every other
     * byte as '%' plus two upper-case hex digits. For example, byte 0xC3 (-61) widens to
     * 0xFFFFFFC3, >>> 4 and & 0x0F give C, and & 0x0F gives 3, so it becomes "%C3".
     */
    private String encodeHexAscii(byte[] bytes) throws Exception
    {
        char[] HEXCHARS = "0123456789ABCDEF".toCharArray();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            if ( bytes[i] < 0 ) {
                sb.append('%');
                sb.append( HEXCHARS[ ( bytes[i] >>> 4 ) & 0x0F ] );
                sb.append( HEXCHARS[ bytes[i] & 0x0F ] );
            } else {
                if ((bytes[i] >= 'A' && bytes[i] <= 'Z') ||
                    (bytes[i] >= 'a' && bytes[i] <= 'z') ||
                    (bytes[i] >= '0' && bytes[i] <= '9')) {
                    sb.append((char) bytes[i]);
                } else if (bytes[i] == 32) {
                    sb.append('+');
                } else {
                    sb.append('%');
                    sb.append(HEXCHARS[(bytes[i] >>> 4) & 0x0F]);
                    sb.append(HEXCHARS[bytes[i] & 0x0F]);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns the 16-byte MD5 digest of raw's platform-default bytes. Any failure becomes a
     * RuntimeException that names the input.
     */
    private byte[] MD5HashBytes( String raw ) throws Exception
    {
        try
        {
            MessageDigest mdp = MessageDigest.getInstance( "MD5" );
            mdp.update( raw.getBytes( ) );
            return mdp.digest( );
        }
        catch (Throwable ignored)
        {
        }
        throw new RuntimeException( "Can not generate MD5 hash bytes for string " + raw );
    }

    /**
     * Generates a 2048-bit RSA pair with the Cryptix provider, writes its eight parts to the file
     * as one hex line each, then reads the file back and compares every value. It returns true
     * with message left at DEFAULT only if all of these steps succeed.
     */
    public boolean GenerateKeyPair( String RSAKeyPairSaveFile )
    {
        message = DEFAULT;
        KeyPairGenerator keyGen = null;
        KeyPair generated = null;
        RSAPublicKey RSAPublicKeyObj = null;
        RSAPrivateCrtKey RSAPrivateKeyObj = null;
        // Components of the generated key pair, written to the key file below
        BigInteger N = null;
        BigInteger E = null;
        BigInteger D = null;
        BigInteger P = null;
        BigInteger Q = null;
        BigInteger PE = null;
        BigInteger QE = null;
        BigInteger C = null;

        try
        {
            CryptixCrypto cc = new CryptixCrypto();
            //Sets a new instance of KeyPairGenerator that can generate RSA public/private key pairs
            keyGen = KeyPairGenerator.getInstance( "RSA", cc );

            //Sets the key size for this KeyPairGenerator as well as the source of randomness
            SecureRandom srand = new SecureRandom( );

            int keySize = 2048; //force to use 2048 bit

            keyGen.initialize( keySize, srand );

            //Generates an unused KeyPair
            generated = keyGen.generateKeyPair( );

            // The casts expect the provider to return RSA key types with CRT parts. Any other type
            // throws ClassCastException, which the Throwable catch reports.
            RSAPublicKeyObj = (RSAPublicKey)generated.getPublic( );
            RSAPrivateKeyObj = (RSAPrivateCrtKey)generated.getPrivate( );

            //Extract the key components so they can be written to the file
            N = RSAPublicKeyObj.getModulus( );
            E = RSAPublicKeyObj.getPublicExponent( );
            D = RSAPrivateKeyObj.getPrivateExponent( );
            P = RSAPrivateKeyObj.getPrimeP( );
            Q = RSAPrivateKeyObj.getPrimeQ( );
            PE = RSAPrivateKeyObj.getPrimeExponentP( );
            QE = RSAPrivateKeyObj.getPrimeExponentQ( );
            C = RSAPrivateKeyObj.getCrtCoefficient( );
        }
        catch( Throwable ball )
        {
            message = "Failed to generate RSA key pair. The error message is: " +
                ball.toString( );
            return false;
        }

        //Write the RSA key pair components into the key file, one hex line each.
        PrintWriter keyFileWriter = null;
        try {
            keyFileWriter = new PrintWriter( new FileWriter( new File( RSAKeyPairSaveFile ) ) );

            // This order must match the reads in GenerateLicFile and the read-back check below.
            keyFileWriter.println( bigIntToString( N ) );
            keyFileWriter.println( bigIntToString( E ) );
            keyFileWriter.println( bigIntToString( D ) );
            keyFileWriter.println( bigIntToString( P ) );
            keyFileWriter.println( bigIntToString( Q ) );
            keyFileWriter.println( bigIntToString( PE ) );
            keyFileWriter.println( bigIntToString( QE ) );
            keyFileWriter.println( bigIntToString( C ) );

            keyFileWriter.flush( );
        }
        catch (Throwable ball2)
        {
            message = "Failed to write the generated RSA key pair into file " + RSAKeyPairSaveFile +
                ". The error message is: " + ball2.toString( );
            return false;
        }
        finally
        {
            if( keyFileWriter != null )
            {
                try{keyFileWriter.close( );}catch( Exception ij ){}
                    keyFileWriter = null;
            }

        }

        //To be sure the file is properly saved
        BufferedReader restoreKeyReader = null;
        try {
            restoreKeyReader = new BufferedReader( new FileReader( new File( RSAKeyPairSaveFile ) ) );

            // The read-back compares numeric values, so a missing line, truncated hex or a changed
            // sign fails here. If the check fails, the written file is left on disk.
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( N ) != 0 )
                throw new RuntimeException( "N can not be deserialized" );
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( E ) != 0 )
                throw new RuntimeException( "E can not be deserialized" );
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( D ) != 0 )
                throw new RuntimeException( "D can not be deserialized" );
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( P ) != 0 )
                throw new RuntimeException( "P can not be deserialized" );
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( Q ) != 0 )
                throw new RuntimeException( "Q can not be deserialized" );
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( PE ) != 0 )
                throw new RuntimeException( "PE can not be deserialized" );
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( QE ) != 0 )
                throw new RuntimeException( "PQ can not be deserialized" );
            if( stringToBigInt( restoreKeyReader.readLine( ) ).compareTo( C ) != 0 )
                throw new RuntimeException( "C can not be deserialized" );
        }
        catch (Throwable ball2)
        {
            message = "Fail to restore the saved key pair. The error message is: " +
                ball2.toString( );
            return false;
        }
        finally
        {
            if( restoreKeyReader != null )
            {
                try{restoreKeyReader.close( );}catch ( Exception ignored ){}
                restoreKeyReader = null;
            }
        }

        return true;
    }

    /**
     * toByteArray is big-endian two's complement and may begin with a zero byte, for example 255
     * gives {0x00, 0xFF} and "00FF". Keeping that byte lets stringToBigInt restore a positive
     * value.
     */
    private String bigIntToString( BigInteger input )  throws Exception
    {
        if( input == null )
        {
            throw new RuntimeException( "The generated big integer is a null object" );
        }

        return bytesToString( input.toByteArray( ) );
    }

    /**
     * Writes two upper-case hex digits per byte with no separators, so the output is twice the
     * byte count. For example, {0x0A, -1} gives "0AFF", with & 0x0F removing the sign extension of
     * negative bytes.
     */
    private String bytesToString( byte bytes[] )
    {
        char[] HEXCHARS = "0123456789ABCDEF".toCharArray();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            sb.append( HEXCHARS[ ( bytes[i] >>> 4 ) & 0x0F ] );
            sb.append(HEXCHARS[bytes[i] & 0x0F]);
        }

        return sb.toString( );
    }

    /**
     * Null or empty input is rejected, which is how a key file with too few lines is detected.
     */
    private BigInteger stringToBigInt( String hex )  throws Exception
    {
        if( hex == null || hex.length( ) == 0 )
        {
            throw new RuntimeException( "Can not read the key back from the key file" );
        }

        // The bytes are read as two's complement, matching what bigIntToString wrote.
        return new BigInteger( stringToBytes( hex ) );
    }

    /**
     * Reads pairs of hex digits. The loop index advances twice per pair, so at the store it is odd
     * and i/2 is the pair number: "0AFF" stores 0x0A at i=1 into bytes[0] and 0xFF at i=3 into
     * bytes[1]. With odd-length input, the final B[i] read goes past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] stringToBytes( String data )
    {
        char B[] = data.toCharArray( );
        byte bytes[] = new byte[B.length/2];

        byte left, right, val;
        for ( int i = 0; i < B.length; i++ )
        {
            left = asciiToHexDigit( B[i] );
            i++; /* go to the next hex digit */
            right = asciiToHexDigit( B[i] );
            val = (byte) ( ( ( ( left & 0x0F ) << 4 ) & 0xF0) | ( right & 0x0F ) );
            bytes[i/2] = val; //Even number
        }

        return bytes;
    }

    /**
     * Accepts both upper- and lower-case hex. Any other character maps to 0, so non-hex text
     * decodes to zero nibbles without raising an error.
     */
    private byte asciiToHexDigit( char ch )
    {
        if ( ch >= '0' && ch <= '9' )
        {
            return (byte) ( ch - '0' );
        }

        if( ch >= 'A' && ch <= 'F' )
        {
            return (byte) (10 + ch - 'A');
        }

        if( ch >= 'a' && ch <= 'f' )
        {
            return ( byte ) ( 10 + ch - 'a' );
        }

        return 0; /* non hex characters become 0 */
    }
}
