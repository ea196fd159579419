/*
 * Exercises ZipUtils, RSAUtils and ImageUtils the way applications call them, using files in a
 * per-test temporary directory and bytes held in memory. Each test builds its own input, calls the
 * utility, and reads the result back with Files or ImageIO.
 */
package com.calvito.tools.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The zip, RSA and image tools as applications call them. */
class ToolsTest {

    /**
     * JUnit injects a fresh directory for each test and deletes it afterwards, so no test sees
     * another test's output.
     */
    @TempDir
    Path tmp;

    private static String read(Path p) throws Exception {
        // Decodes as UTF-8 so the non-ASCII content written in the zip test compares equal.
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    @Test
    void zipThenUnzipWholeAndOneEntry() throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/sub"));
        Files.write(src.getParent().resolve("a.txt"), "甲".getBytes(StandardCharsets.UTF_8));
        Files.write(src.resolve("b.txt"), "b".getBytes(StandardCharsets.UTF_8));
        File zip = tmp.resolve("x.zip").toFile();
        // The archive gets a.txt as a plain file plus the sub directory. The full unzip is
        // therefore expected to give a.txt at the top and sub/b.txt below it, with the directory
        // name kept relative to the listed entry.
        ZipUtils.zipFiles(zip, Arrays.asList(src.getParent().resolve("a.txt").toFile(), src.toFile()));

        ZipUtils.unZipFiles(zip, tmp.resolve("all").toFile());
        assertEquals("甲", read(tmp.resolve("all/a.txt")));
        assertEquals("b", read(tmp.resolve("all/sub/b.txt")));

        // Naming one entry extracts only that file, flattened to its base name in the target. The
        // count of 1 proves nothing else was written.
        ZipUtils.unZipFiles(zip, "sub/b.txt", tmp.resolve("one").toFile());
        assertEquals("b", read(tmp.resolve("one/b.txt")));
        assertEquals(1, tmp.resolve("one").toFile().list().length);
    }

    @Test
    void unzipSkipsEntryOutsideTarget() throws Exception {
        File zip = tmp.resolve("slip.zip").toFile();
        // The archive is written by hand because its first entry name, ../evil.txt, climbs one
        // level above the extraction target.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"../evil.txt", "ok.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        ZipUtils.unZipFiles(zip, tmp.resolve("dest").toFile());
        assertTrue(Files.exists(tmp.resolve("dest/ok.txt")));
        // Had the entry been followed, evil.txt would have landed in tmp itself, the parent of
        // dest.
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }

    @Test
    void rsaRoundTripsAndRefusesAForgedText() throws Exception {
        Map<String, String> pair = RSAUtils.generateKeyPair();
        String publicKey = pair.get("PUBLIC_KEY");
        String privateKey = pair.get("PRIVATE_KEY");
        // Encryption uses the private key and decryption the public key, so anyone holding the
        // public key can read the text.
        String encrypted = RSAUtils.encrypt("明文", privateKey);
        assertEquals("明文", RSAUtils.decrypt(encrypted, publicKey));
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        String sign = RSAUtils.sign(data, privateKey);
        assertTrue(RSAUtils.verify(data, publicKey, sign));
        // Changing one letter of the data makes verification fail with the same signature.
        assertFalse(RSAUtils.verify("date".getBytes(StandardCharsets.UTF_8), publicKey, sign));

        // A Base64 text that encrypt never produced must make decrypt fail with its own
        // RuntimeException message rather than some other exception.
        String forged = Base64.getEncoder().encodeToString(new byte[256]);
        assertEquals("RSA解密异常", assertThrows(RuntimeException.class, () -> RSAUtils.decrypt(forged, publicKey)).getMessage());
    }

    @Test
    void zoomGivesPngOfAskedSize() throws Exception {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        // The source is a 40x20 JPEG. The asked size of 10x30 does not keep that ratio, so the
        // checks show the zoom stretches to the exact size.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", source);
        byte[] png = ImageUtils.zoomToPNGImage(source.toByteArray(), 10, 30);
        // The first four bytes of the PNG signature prove the output format, whatever the input
        // format was.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(10, image.getWidth());
        assertEquals(30, image.getHeight());
    }
}
