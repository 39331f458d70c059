/*
 * Reader that checks the first four bytes of a stream for a byte-order mark and chooses the
 * encoding from the mark or from a given default. It pushes the remaining bytes back and delegates
 * all reading to an InputStreamReader. The setup runs once in init from the constructor. A failure
 * there is stored and thrown by each later read, and a null stream gives a reader that reports end
 * of input at once.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

import dorsafen.nmp.sdk.NMPLog;

public class UnicodeReader extends Reader {

    private static final String TAG = "UnicodeReader";
    private InputStreamReader mInternalIn = null;
    /**
     * Set only when init fails; read rethrows it on every call.
     */
    private IOException mInitError = null;
    private static final int BOM_SIZE = 4;

    /**
     * Creates UnicodeReader instance that converts from the given InputStream to Unicode.
     *
     * @param in
     *            Instance associated with the original input stream.
     * @param defaultEncoding
     *            Encoding to use if no BOM is found.
     */
    public UnicodeReader(InputStream in, String defaultEncoding) {
        init(in, defaultEncoding);
    }

    protected void init(InputStream in, String defaultEncoding) {
        if(in != null) {
            String encoding;
            byte[] bom = new byte[BOM_SIZE];
            int n = 0;
            int unread = 0;
            // A pushback buffer of BOM_SIZE lets all four look-ahead bytes go back when no mark is
            // found.
            PushbackInputStream internalIn = new PushbackInputStream(in, BOM_SIZE);

            try {
                n = internalIn.read(bom, 0, bom.length);
                // Read ahead four bytes and check for BOM marks.
                switch( (( bom[0] << 8 ) & 0x0000ff00) | ( bom[1] & 0x000000ff) )
                {
                    // The switch joins the first two bytes into a 16-bit value; masking with 0xff
                    // undoes sign extension of Java's signed bytes, so FF FE gives 0xfffe. FF FE
                    // 00 00 is the UTF-32 little-endian mark, otherwise FF FE alone marks UTF-16
                    // little-endian.
                    case 0x0000fffe:
                    {
                        if( ( bom[2] == (byte) 0x00 ) && ( bom[3] == (byte) 0x00 ) ) {
                            encoding = "UTF-32LE";
                            unread = 4;
                        } else {
                            // UTF-16, little-endian
                            unread = 2;
                            encoding = "UTF-16LE";
                        }
                        break;
                    }

                    case 0x0000feff:
                        encoding = "UTF-16BE";
                        unread = 2;
                        break;

                    case 0x00000000:
                    {
                        if( ( bom[2] == (byte) 0xfe ) && ( bom[3] == (byte) 0xff ) ) {
                            encoding = "UTF-32BE";
                            unread = 4;
                        } else {
                            encoding = defaultEncoding;
                            unread = 0;
                        }
                        break;
                    }

                    case 0x0000efbb:
                    {
                        if( bom[2] == (byte) 0xbf ) {
                            encoding = "UTF-8";
                            unread = 3;
                        } else {
                            encoding = defaultEncoding;
                            unread = 0;
                        }
                    }
                    break;

                    default:
                    {
                        encoding = defaultEncoding;
                        unread = 0;
                        break;
                    }
                }

                // unread counts the mark bytes to drop: EF BB BF 31 gives n of 4 and unread of 3,
                // so the single byte 31 goes back. An empty stream gives n of -1, and nothing is
                // pushed back.
                NMPLog.d( TAG, "encoding " + encoding );
                // Push back every byte read after the BOM
                if( unread < n  ) {
                    internalIn.unread(bom, unread, n - unread );
                }
                mInternalIn = new InputStreamReader( internalIn, encoding );
            } catch( Exception ex ) {
                NMPLog.e( TAG, ex.toString() );
                mInternalIn = null;
                mInitError = new IOException( ex );
            }
        }
    }

    /**
     * Returns the encoding used in the stream.
     *
     * @return
     *			Encoding.
     */
    public String getEncoding() {
        return mInternalIn == null ? null : mInternalIn.getEncoding();
    }

    @Override
    public void close() throws IOException {
        if( mInternalIn != null )
            mInternalIn.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if( mInternalIn == null && mInitError != null )
            throw mInitError;
        return ( mInternalIn != null ) ? mInternalIn.read( cbuf, off, len ) : -1;
    }
}
