/*
 * Tests LicenseBean's symmetric keys, RSA key-pair files and licence files, writing everything
 * into a JUnit temporary folder. One key pair is made in makeKeyPair and its file is shared by
 * every test, and makeLicence uses it to sign a fresh licence for a given symmetric key. Failures
 * are checked as a false return plus the text from getMessage, which reflects the shared bean's
 * most recent call, so each message is read straight after the call it describes.
 */
package evmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseBeanTest
{
    /**
     * As a class rule the folder exists before makeKeyPair runs and is removed only after all
     * tests, so the key-pair file lasts the whole class.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder( );

    private static final String TEXT = "Customer=Example Ltd;Seats=5";
    private static final LicenseBean bean = new LicenseBean( true );
    private static File keyPairFile;
    /**
     * The result is recorded here and asserted in a test, so a failed generation fails that test
     * with the bean's message rather than failing class setup.
     */
    private static boolean keyPairMade;

    // 2048-bit generation is slow: one key pair for the whole class
    @BeforeClass
    public static void makeKeyPair( ) throws Exception
    {
        keyPairFile = dir.newFile( "kp.txt" );
        keyPairMade = bean.GenerateKeyPair( keyPairFile.getPath( ) );
    }

    private static File makeLicence( String symKey ) throws Exception
    {
        // Each call gets a new empty file with its own name, so licences never overwrite one
        // another.
        File licFile = dir.newFile( );
        assertTrue( bean.getMessage( ), bean.GenerateLicFile( licFile.getPath( ), symKey, keyPairFile.getPath( ), TEXT ) );
        return licFile;
    }

    @Test
    public void symKeyIsSixGroupsOfElevenFromThePattern( )
    {
        String pattern = "ABCDEFG12345HIJKLMNOPQ67890RSTUVWXYZabcdefghi+jklmnopqrstu*vwxyz";
        String key = bean.GenerateSymKey( );
        // 71 is six groups of 11 characters plus five separating dashes: 6 × 11 + 5.
        assertEquals( 71, key.length( ) );
        for ( int i = 0; i < key.length( ); i++ )
        {
            // i % 12 == 11 picks positions 11, 23, 35, 47 and 59; the next one, 71, is past the
            // end.
            if ( i % 12 == 11 )
                assertEquals( key, '-', key.charAt( i ) );
            else
                assertTrue( key, pattern.indexOf( key.charAt( i ) ) >= 0 );
        }
        assertNotEquals( key, bean.GenerateSymKey( ) );
    }

    @Test
    public void keyPairFileHoldsA2048BitPairThatSignsALicence( ) throws Exception
    {
        assertTrue( bean.getMessage( ), keyPairMade );
        List<String> lines = Files.readAllLines( keyPairFile.toPath( ) );
        assertEquals( 8, lines.size( ) );
        // Parsed as hex, the first line must have a bit length of exactly 2048, so its top bit is
        // set.
        assertEquals( 2048, new BigInteger( lines.get( 0 ), 16 ).bitLength( ) );
        // makeLicence asserts that GenerateLicFile succeeds, so this proves the stored pair can
        // sign.
        makeLicence( bean.GenerateSymKey( ) );
    }

    @Test
    public void licenceIsWrittenInLinesOfHexThatHideTheText( ) throws Exception
    {
        List<String> lines = Files.readAllLines( makeLicence( bean.GenerateSymKey( ) ).toPath( ) );
        assertTrue( lines.size( ) > 1 );
        for ( String line : lines )
            assertTrue( line, line.matches( "[0-9A-F]{1,64}" ) );
        // BigInteger(1, bytes) reads the text as a positive number, so its hex is the bytes in
        // order; 'C' is 0x43, so no leading zero is lost. The first 16 digits are the first 8
        // bytes of plaintext, which must not appear in the file.
        String hexText = new BigInteger( 1, TEXT.getBytes( ) ).toString( 16 ).toUpperCase( );
        assertFalse( String.join( "", lines ).contains( hexText.substring( 0, 16 ) ) );
    }

    @Test
    public void decryptRefusesALicenceNotSignedWithTheCompiledInKey( ) throws Exception
    {
        String symKey = bean.GenerateSymKey( );
        File licFile = makeLicence( symKey );
        // The licence is signed with the freshly generated pair rather than the key DecryptLicFile
        // checks against, so it is refused even with the right symmetric key.
        assertFalse( bean.DecryptLicFile( licFile.getPath( ), symKey ) );
        assertTrue( bean.getMessage( ), bean.getMessage( ).startsWith(
            "Failed to verify digital signature in license file " + licFile.getPath( ) ) );
    }

    @Test
    public void refusesWhatItCannotRead( ) throws Exception
    {
        String symKey = bean.GenerateSymKey( );
        // Both methods reject the badly formed key before reading any file: DecryptLicFile even
        // receives it as a path, yet reports the key.
        assertFalse( bean.GenerateLicFile( dir.newFile( ).getPath( ), "ABC-DEF", keyPairFile.getPath( ), TEXT ) );
        assertTrue( bean.getMessage( ), bean.getMessage( ).startsWith( "Can not dissemble symmetric key" ) );
        assertFalse( bean.DecryptLicFile( "ABC-DEF", "ABC-DEF" ) );
        assertTrue( bean.getMessage( ), bean.getMessage( ).startsWith( "Can not dissemble symmetric key" ) );

        // The file is never created, so it serves as an unreadable key-pair file and as an
        // unreadable licence file.
        String missing = new File( dir.getRoot( ), "missing.txt" ).getPath( );
        assertFalse( bean.GenerateLicFile( dir.newFile( ).getPath( ), symKey, missing, TEXT ) );
        assertTrue( bean.getMessage( ), bean.getMessage( ).startsWith( "Fail to restore the saved RSA key pair" ) );
        assertFalse( bean.DecryptLicFile( missing, symKey ) );
        assertTrue( bean.getMessage( ), bean.getMessage( ).startsWith( "Failed to read license file " + missing ) );
    }

    @Test
    public void keyPairPromptAnsweredNoWritesNothing( ) throws Exception
    {
        File keyFile = new File( dir.getRoot( ), "no.txt" );
        InputStream stdin = System.in;
        // Feeding "n" answers the key-pair prompt with no; stdin is restored in finally so later
        // tests do not read this stream.
        System.setIn( new ByteArrayInputStream( "n\n".getBytes( ) ) );
        try {
            Skeleton.main( new String[] { "-gkp", keyFile.getPath( ) } );
        } finally {
            System.setIn( stdin );
        }
        assertFalse( keyFile.exists( ) );
    }
}
