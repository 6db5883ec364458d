package com.calvitia.positioning.core.utils.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** GZIP of the upload queue's payloads and unzipping of downloaded map-data archives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompressionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gzipRoundTrip() throws IOException {
        byte[] data = "package bytes \u0000\u00ff repeated repeated repeated".getBytes(StandardCharsets.UTF_8);

        byte[] compressed = Compression.GZIPCompress(data);

        assertEquals((byte) 0x1f, compressed[0]);
        assertEquals((byte) 0x8b, compressed[1]);
        assertArrayEquals(data, Compression.GZIPDecompress(compressed));
        assertArrayEquals(new byte[0], Compression.GZIPDecompress(Compression.GZIPCompress(new byte[0])));
    }

    @Test
    public void unzipWritesEachEntryUnderItsUpdatedName() throws IOException {
        File zip = zip("PropertyData/", null, "PropertyData/12_200_3.bin", "property", "BuildingData/101_800_2.bin", "building");
        File dest = tmp.newFolder("data");
        Recorder recorder = new Recorder();

        new Compression().unzip(zip.getPath(), dest.getPath(), recorder);

        assertEquals(1, recorder.successes);
        assertNull(recorder.failure);
        assertEquals(List.of("PropertyData/12_200_3", "BuildingData/101_800_2"), recorder.names);
        assertEquals("property", read(new File(dest, "PropertyData/12_200_3")));
        assertEquals("building", read(new File(dest, "BuildingData/101_800_2")));
        assertEquals(new File(dest, "BuildingData/101_800_2").getCanonicalPath(), recorder.paths.get(1));
    }

    @Test
    public void unzipRejectsAnEntryOutsideTheDestination() throws IOException {
        File zip = zip("PropertyData/12_200_3.bin", "ok", "../escaped.bin", "evil");
        File dest = tmp.newFolder("data");
        Recorder recorder = new Recorder();

        new Compression().unzip(zip.getPath(), dest.getPath(), recorder);

        assertEquals(0, recorder.successes);
        assertNotNull(recorder.failure);
        assertFalse(new File(tmp.getRoot(), "escaped").exists());
        assertTrue(new File(dest, "PropertyData/12_200_3").exists());
    }

    /** Entries as name, content pairs; a null content makes a folder entry. */
    private File zip(String... entries) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Strips the last extension, as the map-data downloads do, and records what it is told. */
    private static class Recorder implements Compression.UnZipListener {
        final List<String> names = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        int successes;
        IOException failure;

        @Override
        public String getUpdatedEntryName(String entryName) {
            int dot = entryName.lastIndexOf('.');
            return dot != -1 ? entryName.substring(0, dot) : entryName;
        }

        @Override
        public void onUnZippedEntry(String entryPath, String updatedName) {
            paths.add(entryPath);
            names.add(updatedName);
        }

        @Override
        public void onUnzipSuccess() {
            successes++;
        }

        @Override
        public void onUnzipFail(IOException e) {
            failure = e;
        }
    }
}
