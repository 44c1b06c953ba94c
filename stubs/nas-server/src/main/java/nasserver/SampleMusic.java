package nasserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Stand-in NAS server: writes the tiny sample music folder - three artists, five albums and a
 * Qsync song as short tone WAV files (8 kHz, 8 bit, mono) with RIFF INFO tags, and a cover.png
 * per album.
 *
 *   java nasserver.SampleMusic [dir]     (default "music")
 */
public final class SampleMusic {
    private static final int RATE = 8000;
    private static final int SECONDS = 3;
    private static final String[][] ALBUMS = {
            // folder, artist, album, year, genre, cover colour, base tone (Hz), titles
            {"Aurora Lane/Morning Signals", "Aurora Lane", "Morning Signals", "2019", "Pop", "f2b134", "392", "First Light|Open Window|Coffee Steam"},
            {"Aurora Lane/Night Drive", "Aurora Lane", "Night Drive", "2021", "Electronic", "3b3f9e", "220", "Neon Exit|Tail Lights"},
            {"The Copper Tides/Harbor Lights", "The Copper Tides", "Harbor Lights", "2015", "Rock", "b4552d", "165", "Low Tide|Rust and Salt|Lighthouse"},
            {"Mira Sol/Quiet Rooms", "Mira Sol", "Quiet Rooms", "2008", "Jazz", "2f7d6b", "294", "Blue Hour|Brushes"},
            {"Qsync/Sketches", "Mira Sol", "Sketches", "2023", "Jazz", "8a8f96", "330", "Sketch in D"},
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "music");
        generate(dir);
        System.out.println("sample music written to " + dir);
    }

    public static void generate(File dir) throws IOException {
        for (String[] album : ALBUMS) {
            File folder = new File(dir, album[0]);
            folder.mkdirs();
            String[] titles = album[7].split("\\|");
            for (int track = 1; track <= titles.length; track++) {
                String name = String.format("%02d %s.wav", track, titles[track - 1]);
                byte[] pcm = tones(Double.parseDouble(album[6]), track);
                Files.write(new File(folder, name).toPath(), wav(pcm, titles[track - 1], album[1], album[2], album[3], album[4], track));
            }
            ImageIO.write(cover(Color.decode("#" + album[5])), "png", new File(folder, "cover.png"));
        }
    }

    /** Four notes of a major arpeggio on the base tone, shifted by the track number. */
    private static byte[] tones(double base, int track) {
        double[] steps = {1.0, 1.26, 1.5, 2.0};
        byte[] pcm = new byte[RATE * SECONDS];
        int noteLength = pcm.length / steps.length;
        for (int i = 0; i < pcm.length; i++) {
            double freq = base * steps[(i / noteLength + track - 1) % steps.length];
            double fade = Math.min(1.0, Math.min(i % noteLength, noteLength - i % noteLength) / 200.0);
            pcm[i] = (byte) (128 + 60 * fade * Math.sin(2 * Math.PI * freq * i / RATE));
        }
        return pcm;
    }

    private static byte[] wav(byte[] pcm, String title, String artist, String album, String year, String genre, int track) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        String[][] tags = {{"INAM", title}, {"IART", artist}, {"IPRD", album}, {"ICRD", year}, {"IGNR", genre}, {"ITRK", String.valueOf(track)}};
        for (String[] tag : tags) {
            byte[] text = (tag[1] + "\0").getBytes(StandardCharsets.UTF_8);
            chunk(info, tag[0], text);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream fmt = new ByteArrayOutputStream();
        le(fmt, 1, 2);          // PCM
        le(fmt, 1, 2);          // mono
        le(fmt, RATE, 4);
        le(fmt, RATE, 4);       // byte rate
        le(fmt, 1, 2);          // block align
        le(fmt, 8, 2);          // bits per sample
        chunk(body, "fmt ", fmt.toByteArray());
        chunk(body, "LIST", info.toByteArray());
        chunk(body, "data", pcm);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        chunk(file, "RIFF", body.toByteArray());
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        le(out, data.length, 4);
        out.write(data);
        if ((data.length & 1) == 1) {
            out.write(0);
        }
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    /** A solid square in the album's colour with a lighter disc on it. */
    private static BufferedImage cover(Color color) {
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillRect(0, 0, 240, 240);
        g.setColor(color.brighter().brighter());
        g.fillOval(50, 50, 140, 140);
        g.setColor(color.darker());
        g.fillOval(108, 108, 24, 24);
        g.dispose();
        return image;
    }
}
