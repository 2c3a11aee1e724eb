/*
 * Decodes Base64 text into bytes: each alphabet character adds six bits to an accumulator, and
 * every fourth character flushes three bytes into a scratch buffer. Padding counts as zero bits
 * and is subtracted from the byte count at the end, and the result is copied into an exact-size
 * array.
 */
import java.io.IOException;

/**
 * Standard Base64 decoding (RFC 4648 alphabet, '=' padding) of the map layers.
 */
public final class Base64 {

    /**
     * Decodes len characters of text from off. Whitespace between the characters is skipped;
     * any other character outside the alphabet throws.
     */
    public static byte[] decode(String text, int off, int len) throws IOException {
        // Room for every full group of len plus one spare group; skipped whitespace only lowers
        // the real output.
        byte[] out = new byte[len / 4 * 3 + 3];
        int count = 0;
        int bits = 0;
        int quad = 0;
        int pad = 0;
        int end = off + len;
        for (int i = off; i < end; i++) {
            char c = text.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+') {
                v = 62;
            } else if (c == '/') {
                v = 63;
            } else if (c == '=') {
                pad++;
                v = 0;
            } else if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            } else {
                throw new IOException("bad base64 character");
            }
            // Once a '=' is seen, only further '=' may follow, so "AA=A" throws here.
            if (pad > 0 && c != '=') {
                throw new IOException("data after base64 padding");
            }
            bits = bits << 6 | v;
            quad++;
            if (quad == 4) {
                out[count++] = (byte) (bits >> 16);
                out[count++] = (byte) (bits >> 8);
                out[count++] = (byte) bits;
                bits = 0;
                quad = 0;
            }
        }
        // A partial group or more than two pads is rejected; "AA==" flushes three bytes, then pad
        // 2 leaves one.
        if (quad != 0 || pad > 2) {
            throw new IOException("truncated base64");
        }
        count -= pad;
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }
}
