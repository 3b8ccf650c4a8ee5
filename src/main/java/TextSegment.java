/**
 * One TEXT segment of an FCS file: its bytes and where they stand in the file.
 */

public class TextSegment
{
    private long start;
    private long end;
    private byte [] text;

    /**
     * start is the file offset of the first byte, end is one past the last byte.
     */
    public TextSegment(long start, long end, byte [] text) {
	this.start = start;
	this.end = end;
	this.text = text;
    }

    public long getStart() {
	return start;
    }

    public long getEnd() {
	return end;
    }

    /**
     * The array held, not a copy: clearKeys blanks values in it and writeNew writes it out.
     */
    public byte [] getText() {
	return text;
    }
}
