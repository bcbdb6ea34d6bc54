/*
 * Checks IniReader's reading of sections and keys, and setPropValue's rewriting, against files in
 * a JUnit temporary folder. The first test writes a file by hand and reads values back; the second
 * builds the file through setPropValue, appends a section, then compares the exact bytes after one
 * key is replaced and another added.
 */
package com.valdania.minidigi.common.android.coreservice.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The settings file the event watch reads its reconnect address from.
 */
public class IniReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void valuesAreReadPerSection() throws Exception {
        File ini = folder.newFile("a.ini");
        // Keys before any section are dropped, section names, keys and values are trimmed, lines
        // starting with # or ; are comments, an empty value gives back the default, and only the
        // first = splits key from value, so name reads x=y.
        Files.write(ini.toPath(), ("before=dropped\n [BluetoothSetting] \n deviceAddress = 00:11 \n# port=1\n;x=1\nempty=\n"
                + "[Retry]\ncount=3\nname=x=y\n").getBytes(StandardCharsets.UTF_8));
        IniReader reader = new IniReader(ini.getPath());
        assertEquals("00:11", reader.getStrValue("BluetoothSetting", "deviceAddress", null));
        assertNull(reader.getStrValue("BluetoothSetting", "port", null));
        assertNull(reader.getStrValue("BluetoothSetting", "x", null));
        assertEquals("d", reader.getStrValue("BluetoothSetting", "empty", "d"));
        assertNull(reader.getStrValue("BluetoothSetting", "before", null));
        assertEquals("x=y", reader.getStrValue("Retry", "name", null));
        assertEquals(3, reader.getIntValue("Retry", "count", 0));
        assertEquals(5, reader.getIntValue("Retry", "missing", 5));
        // A missing key returns the given default, 5 here, but a missing section returns -1
        // whatever the default is.
        assertEquals(-1, reader.getIntValue("Missing", "count", 5));
        // A file that does not exist reads as empty, so the default comes back.
        assertEquals("d", new IniReader(new File(folder.getRoot(), "none.ini").getPath()).getStrValue("Retry", "count", "d"));
    }

    @Test
    public void setPropValueCreatesReplacesAndAppends() throws Exception {
        String ini = new File(folder.getRoot(), "b.ini").getPath();
        IniReader.setPropValue(ini, "UTF-8", "BluetoothSetting", "deviceAddress", "00:11");
        assertEquals("00:11", new IniReader(ini).getStrValue("BluetoothSetting", "deviceAddress", null));

        Files.write(new File(ini).toPath(), "[Other]\r\nk=v\r\n".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
        IniReader.setPropValue(ini, "UTF-8", "BluetoothSetting", "deviceAddress", "22:33");
        IniReader.setPropValue(ini, "UTF-8", "BluetoothSetting", "port", "1");
        // The replaced key is written as key = value, the new key is added as key=value at the end
        // of its own section and ahead of [Other], and every line ends in CRLF.
        assertEquals("[BluetoothSetting]\r\ndeviceAddress = 22:33\r\nport=1\r\n[Other]\r\nk=v\r\n",
                new String(Files.readAllBytes(new File(ini).toPath()), StandardCharsets.UTF_8));
        IniReader reader = new IniReader(ini);
        assertEquals("22:33", reader.getStrValue("BluetoothSetting", "deviceAddress", null));
        assertEquals("v", reader.getStrValue("Other", "k", null));
    }
}
