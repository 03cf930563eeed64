/*
 * Stand-in for the backend's media side (the streaming and image servers the app's backend hands out
 * addresses of): HLS playlists, ADTS-AAC segments, placeholder PNG images and a WAV file, all made in code.
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    static final int SAMPLE_RATE = 44100;
    static final int SAMPLES_PER_FRAME = 1024;

    /*
     * One silent AAC-LC raw_data_block for one channel: SCE (id 0, tag 0), global_gain 160,
     * ics_info with ONLY_LONG_SEQUENCE, KBD window, max_sfb 0, no predictor; no pulse, TNS or
     * gain-control data; no spectral data; then ID_END, padded to a byte.
     */
    private static final byte[] SILENT_BLOCK = {0x01, 0x40, 0x20, 0x07};

    private final int framesPerSegment;

    Media(int segmentSeconds) {
        framesPerSegment = Math.max(1, Math.round(segmentSeconds * (float) SAMPLE_RATE / SAMPLES_PER_FRAME));
    }

    /** Length of one segment in microseconds (a whole number of AAC frames). */
    long segmentUs() {
        return (long) framesPerSegment * SAMPLES_PER_FRAME * 1_000_000L / SAMPLE_RATE;
    }

    private String extinf() {
        return String.format(Locale.US, "#EXTINF:%.5f,\n", framesPerSegment * (double) SAMPLES_PER_FRAME / SAMPLE_RATE);
    }

    /** Number of segments a fixed-length stream of the given seconds has (at least one). */
    int segmentCount(int seconds) {
        return (int) Math.max(1, Math.round(seconds * 1_000_000.0 / segmentUs()));
    }

    /** A complete (ENDLIST) media playlist of count segments named prefix + number + ".aac". */
    String vodPlaylist(int count, String prefix) {
        StringBuilder sb = header(0);
        for (int i = 0; i < count; i++) {
            sb.append(extinf()).append(prefix).append(i).append(".aac\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** A live media playlist: the window of segments ending with lastSeq, named prefix + seq + ".aac". */
    String livePlaylist(long lastSeq, int window, String prefix) {
        long first = Math.max(0, lastSeq - window + 1);
        StringBuilder sb = header(first);
        for (long s = first; s <= lastSeq; s++) {
            sb.append(extinf()).append(prefix).append(s).append(".aac\n");
        }
        return sb.toString();
    }

    private StringBuilder header(long mediaSequence) {
        long target = (segmentUs() + 999_999L) / 1_000_000L;
        return new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(target).append("\n#EXT-X-MEDIA-SEQUENCE:").append(mediaSequence).append('\n');
    }

    /**
     * A master playlist: one audio-only variant per name (each at name + ".m3u8"), all carrying the
     * first language; each further language is an alternative audio rendition at "audio-" + lang + ".m3u8".
     */
    static String masterPlaylist(List<String> variants, List<String> languages) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        for (int i = 0; i < languages.size(); i++) {
            String lang = languages.get(i);
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"")
                    .append(Locale.forLanguageTag(lang).getDisplayLanguage(Locale.ENGLISH))
                    .append("\",LANGUAGE=\"").append(lang).append("\",DEFAULT=").append(i == 0 ? "YES" : "NO")
                    .append(",AUTOSELECT=YES").append(i == 0 ? "" : ",URI=\"audio-" + lang + ".m3u8\"").append('\n');
        }
        for (int i = 0; i < variants.size(); i++) {
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(32000 * (i + 1))
                    .append(",CODECS=\"mp4a.40.2\",AUDIO=\"aud\"\n").append(variants.get(i)).append(".m3u8\n");
        }
        return sb.toString();
    }

    /**
     * Segment number seq of a stream: an ID3 PRIV tag with its 90 kHz start time, as HLS packed audio
     * carries it, then the silent ADTS frames.
     */
    byte[] segment(long seq) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long startSamples = seq * framesPerSegment * SAMPLES_PER_FRAME;
        long pts = (startSamples * 90000L / SAMPLE_RATE) & 0x1FFFFFFFFL;
        byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes(StandardCharsets.ISO_8859_1);
        int frameSize = owner.length + 1 + 8;
        out.write('I'); out.write('D'); out.write('3'); out.write(4); out.write(0); out.write(0);
        writeSyncSafe(out, 10 + frameSize);
        out.write('P'); out.write('R'); out.write('I'); out.write('V');
        writeSyncSafe(out, frameSize);
        out.write(0); out.write(0);
        out.write(owner, 0, owner.length);
        out.write(0);
        for (int i = 7; i >= 0; i--) {
            out.write((int) (pts >>> (8 * i)) & 0xFF);
        }
        writeFrames(out, framesPerSegment);
        return out.toByteArray();
    }

    /** A plain ADTS-AAC file of about the given seconds of silence. */
    static byte[] adtsFile(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeFrames(out, (int) Math.ceil(seconds * (double) SAMPLE_RATE / SAMPLES_PER_FRAME));
        return out.toByteArray();
    }

    /* ADTS header: MPEG-4, no CRC, AAC LC, 44100 Hz (index 4), one channel, VBR fullness. */
    private static void writeFrames(ByteArrayOutputStream out, int frames) {
        int len = 7 + SILENT_BLOCK.length;
        for (int f = 0; f < frames; f++) {
            out.write(0xFF);
            out.write(0xF1);
            out.write((1 << 6) | (4 << 2));
            out.write((1 << 6) | ((len >> 11) & 0x03));
            out.write((len >> 3) & 0xFF);
            out.write(((len & 0x07) << 5) | 0x1F);
            out.write(0xFC);
            out.write(SILENT_BLOCK, 0, SILENT_BLOCK.length);
        }
    }

    private static void writeSyncSafe(ByteArrayOutputStream out, int v) {
        out.write((v >> 21) & 0x7F);
        out.write((v >> 14) & 0x7F);
        out.write((v >> 7) & 0x7F);
        out.write(v & 0x7F);
    }

    /** A 16-bit PCM mono WAV of a 440 Hz tone. */
    static byte[] wavTone(int seconds, int rate) {
        int samples = seconds * rate;
        int dataLen = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLen);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(out, 36 + dataLen);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(out, 16);
        le16(out, 1);
        le16(out, 1);
        le32(out, rate);
        le32(out, rate * 2);
        le16(out, 2);
        le16(out, 16);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le32(out, dataLen);
        for (int i = 0; i < samples; i++) {
            le16(out, (int) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, (v >>> 16) & 0xFFFF);
    }

    /** A solid-colour RGB PNG, the colour taken from the name. */
    static byte[] png(String name, int width, int height) {
        int rgb = name.hashCode();
        byte r = (byte) (0x40 | (rgb >> 16 & 0x7F)), g = (byte) (0x40 | (rgb >> 8 & 0x7F)), b = (byte) (0x40 | (rgb & 0x7F));
        byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                raw[p++] = r;
                raw[p++] = g;
                raw[p++] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be32(ihdr, width);
        be32(ihdr, height);
        ihdr.writeBytes(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        be32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be32(out, (int) crc.getValue());
    }

    private static void be32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }
}
