import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * provides for read, modify, and re-write of an FCS file.
 *
 * Header objects are maintained in array that are the intial
 * and final bytes of the header in the original file (as in the
 * FCS spec) as well as a byte buffer - perhaps less than optimal
 * storage scheme for these headers.
 */

public class FileSpec
{
    public static final int DEFAULTBUFFERSIZE = 1000000;
    public static final String NEXTKEY = "$NEXTDATA";
    public static final byte [] NEXTKEYBYTES = NEXTKEY.getBytes();
    /**
     * Values are overwritten with spaces rather than removed, so each TEXT segment keeps its
     * length and every offset in the file stays valid.
     */
    public static final byte CLEARBYTE = 32;		// 'space'

    public String name;
    public String  pathname;
    public String fcsVersion;
    Vector textSegments;
    boolean headersRead;	// false if a header could not be read in full

    /**
     * Only the first 26 bytes are parsed: 10 for the version, then 8 each for TEXT start and TEXT
     * end.
     */
    public static final int FCSPREAMBLESIZE = 58;	  // allow 10 bytes for type number, 8 each for 6 text segm offsets
    public static final int FCSVERSIONSIZE = 10;
    public static final int FCSOFFSETSIZE = 8;


    public FileSpec(String path) {   // read the headers
	pathname = path;
	name = getNameFromPath(path);
	headersRead = readHeaders();
    }

    /**
     * Follows the $NEXTDATA chain; each data set's offsets are relative to that data set's own
     * start. Any error returns false but keeps the segments read so far.
     */
    public boolean readHeaders() {  // read only the preamble and the header segment
	RandomAccessFile finp = null;
	boolean status = true;
	byte [] preamble = new byte [FCSPREAMBLESIZE];
	if (preamble == null) return false;
	textSegments = new Vector();
	long nextData = 0;
	try {
	    finp = new RandomAccessFile(pathname, "r");
	    while (true) {
		long hdrStrt, thisData = nextData;
		finp.seek(thisData);
		finp.read(preamble);
		int offset = 0;
		fcsVersion = new String(preamble, offset, FCSVERSIONSIZE);
		// Thrown only to leave the loop through the catch, making the result false.
		if (fcsVersion.indexOf("FCS") < 0) throw new FileNotFoundException("FileNotFCSType");
		offset += FCSVERSIONSIZE;
		hdrStrt = thisData + Long.parseLong((new String(preamble, offset, FCSOFFSETSIZE)).trim());
		offset += FCSOFFSETSIZE;
		// The end offset names the last byte, hence +1: start 58 and end 1057 give a 1000-byte
		// segment.
		long hdrEnd = thisData + 1 + Long.parseLong((new String(preamble, offset, FCSOFFSETSIZE)).trim());
		byte [] header = new byte [(int) (hdrEnd - hdrStrt)];
		finp.seek(hdrStrt);
		// A short read marks failure, but the segment is still kept.
		if (finp.read(header) != header.length) status = false;
		// The first TEXT byte is the delimiter used throughout that segment.
		byte dlt = header[0];
		TextSegment aSeg = new TextSegment(hdrStrt, hdrEnd, header);
		addTextSegment(aSeg);
		// A missing, unparseable or zero $NEXTDATA ends the chain.
		if ((nextData = extractL(header, NEXTKEYBYTES, dlt)) == 0) break;
		nextData += thisData;			// else in non-std location
	    }
	}
	catch (Exception e) {
	    status = false;
	}
	finally {
	    // finp is null if opening failed; the catch absorbs that.
	    try {finp.close();} catch (Exception ex) {};
	}
	return status;
    }

    // check whether a path leads to a file of FCS type
    public static boolean isFCS(String path) {
	// Stricter than readHeaders: "FCS" must start the file and the rest of the 10 bytes must parse
	// as a number.
	FileInputStream finp = null;
	boolean result = false;
	byte preamb [];
	if ((preamb = new byte [FCSVERSIONSIZE]) == null) return result;
	try {
	    finp = new FileInputStream(path);
	    if (finp.read(preamb) == FCSVERSIONSIZE) result = true;
	    finp.close();
	}
	catch (Exception ex) {
	    try {finp.close();} catch (Exception ex2) {};
	    result = false;
	}
	if (result) {
	    String fcsV = new String(preamb, 0, FCSVERSIONSIZE);
	    if (fcsV.indexOf("FCS") != 0) result = false;
	    else try {Float.valueOf(fcsV.substring(3));} catch (Exception ex) {result = false;}
	}
        return result;
    }


    // replaces all values stored for key entries found in the TEXT segments
    public boolean clearKeys(String [] keys) {
	// Blanks the first occurrence of each key in every segment. Entries must be non-null; empty
	// keys are ignored by replaceVal. True is returned whether or not any key was found, but
	// false if the headers were not all read, as keys in unread segments would stay.
	if (keys == null || textSegments == null || !headersRead) return false;
	for (int n = 0; n < textSegments.size(); n++) {
	    TextSegment aSeg = (TextSegment) textSegments.get(n);
	    for (int i = 0; i < keys.length; i++)
		replaceVal(aSeg.getText(), keys[i].getBytes());
	}
	return true;
    }


    // writes the edited version of the file under another name
    public boolean writeNew(String preText, String outFolder) {
	FileInputStream finp = null;
	FileOutputStream fos = null;
	boolean status = true;
	String newName = preText + name;
	if (outFolder == null) outFolder = getFolderFromPath(pathname);
	String outPath;
	// An existing target is never overwritten, so an empty prefix with no other folder fails here
	// instead of replacing the original.
	if ((outPath = completePath(outFolder, newName)) == null || (new File(outPath)).exists()) return false;
	try {
	    byte [] buffer = new byte [DEFAULTBUFFERSIZE];
	    finp = new FileInputStream(pathname);
	    fos = new FileOutputStream(outPath);
	    long hdrStrt = 0, hdrEnd = 0;
	    TextSegment aSeg;
	    int datasize = 0;
	    // Copies the original gap before each segment, then writes the edited segment in place of
	    // the skipped original bytes. This relies on segments being sorted by start.
	    for (int i = 0; i < textSegments.size(); i++) {
		if ((aSeg = (TextSegment) textSegments.get(i)) != null) {
		    hdrStrt = aSeg.getStart();
		    // Grows the buffer when a gap exceeds it.
		    if ((int) (hdrStrt - hdrEnd) > buffer.length) buffer = new byte [(int) (hdrStrt - hdrEnd)];
		    readBuffer(finp, buffer, (int) (hdrStrt - hdrEnd));
		    fos.write(buffer, 0, (int) (hdrStrt - hdrEnd));
		    hdrEnd = aSeg.getEnd();
		    finp.skip(hdrEnd - hdrStrt);
		    fos.write(aSeg.getText());
		}
	    }
	    // Copies everything after the last segment.
	    while ((datasize = readBuffer(finp, buffer, buffer.length)) > 0)
		fos.write(buffer, 0, datasize);
	}
	catch (Exception ex) {status = false;}
	finally {
	    try {
		if (finp != null) finp.close();
		if (fos != null) fos.close();
	    }
	    catch (Exception e) {};
	    // A copy left incomplete is removed, so a later try is not refused for an existing target.
	    if (!status && fos != null) new File(outPath).delete();
	}
	return status;
    }


    /**
     * Keeps segments sorted by start; equal starts go after those already present.
     */
    private void addTextSegment(TextSegment aSeg) {
	if (aSeg == null || textSegments == null) return;
	for (int i = 0; i < textSegments.size(); i++) {
	    TextSegment thisSeg;
	    if ((thisSeg = (TextSegment) textSegments.get(i)) != null) {
		if (thisSeg.getStart() > aSeg.getStart()) {
		    textSegments.insertElementAt(aSeg, i);
		    return;
		}
	    }
	}
	textSegments.add(aSeg);
    }

    public Vector getTextSegments() {
	return textSegments;
    }

    /**
     * find a pattern with given delimiter bytes either side and return
     * the contents of the first segment after it.
     */
    public static String find(byte [] data, byte [] pattern, byte delim) {
	// A match needs the delimiter on both sides, so a key inside a longer keyword is not taken.
	// The search starts at 1 because byte 0 is the delimiter. The value is the bytes up to the
	// next delimiter.
	int j = 0;
	int i;
	for (i = 1; i < data.length - pattern.length; i++) {
	    for (j = 0; j < pattern.length; j++) {
		if (pattern[j] != data[i + j]) break;
	    }
	    if ((j == pattern.length) && (data[i - 1] == delim) && (data[i + j] == delim)) break;
	}
	if (j < pattern.length) return null;
	i += j + 1;
	for (j = i; j < data.length && data[j] != delim; j++) {}	// finds trailing delim
	if (j >= data.length) return null;
	return new String(data, i, j - i);
    }

    public static String extractS(byte [] data, byte [] pattern, byte delim) {
	return find(data, pattern, delim);
    }

    public static long extractL(byte [] data, byte [] pattern, byte delim) {
	long val = 0;
	String valS = find(data, pattern, delim);
	// Missing or non-numeric values give 0.
	try {val = Long.parseLong(valS.trim());} catch (Exception ex) {val = 0;};
	return val;
    }


    private void replaceVal(byte [] hdr, byte [] key) {
	replaceVal(hdr, key, null);
    }

    private void replaceVal(byte [] hdr, byte [] key, byte [] val) {
	// val is right-aligned in the value and the rest is filled with spaces; with null the whole
	// value becomes spaces. For example, value "12345" with val "ab" becomes "   ab".
	if (hdr == null || key == null || hdr.length == 0 || key.length == 0) return;
	int j = 0;
	byte dlt = hdr[0];
	int i;
	for (i = 1; i <= hdr.length - key.length; i++) {
	    for (j = 0; j < key.length; j++) {	// exact byte match of the keyword
		if (key[j] != hdr[i + j]) break;
	    }
	    // Stops once no delimiter could follow a match.
	    if ((i + j) >= hdr.length) return;
	    if ((j == key.length) && (hdr[i - 1] == dlt) && (hdr[i + j] == dlt)) break;
	}
	if (j < key.length) return;
	i += j + 1;
	for (j = i; j < hdr.length && hdr[j] != dlt; j++) {}
	if (j >= hdr.length) return;
	int k = i;
	while (k < j) {
	    if (val != null && k >= j - val.length) hdr[k] = val[k - j + val.length];
	    else hdr[k] = CLEARBYTE;
	    k++;
	}
    }






    /**
     * Reads until len bytes or end of stream; it returns fewer than len only at end of stream.
     */
    private int readBuffer(FileInputStream finp, byte [] buffer, int len)
	throws IOException {
	int x, i = 0;
	while (len > 0 && (x = finp.read(buffer, i, len)) > 0) {
	    i += x;
	    len -= x;
	}
	return i;
    }

    private String getFolderFromPath(String path) {
	if (path == null) return null;
	int index;
	// Null when the path has no separator after its first character.
	if ((index = path.lastIndexOf(File.separatorChar)) > 0) return path.substring(0, index);
	else return null;
    }

    private String completePath(String dir, String name) {
	if (dir == null || name == null) return null;
	dir = dir.trim();
	// Avoids a doubled separator.
	if (dir.endsWith(File.separatorChar + "")) return dir + name;
	else return dir + File.separatorChar + name;
    }

    private String getNameFromPath(String path) {
	if (path == null || path.length() <= 0) return null;
	int index;
	// Null when the path has no separator after its first character.
	if ((index = path.lastIndexOf(File.separatorChar)) > 0) return path.substring(index + 1);
	else return null;
    }



}
