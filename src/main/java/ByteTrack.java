/**
 * A signed byte length and a byte array of exactly that size.
 */
class ByteTrack
{
    byte length;
    byte[] data;

    public ByteTrack(byte length)
    {
        this.length = length;
        this.data = new byte[this.length];
    }
}
