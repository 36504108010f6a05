/*
 * Exercises SDcard under Robolectric: writing and reading text and float files, listing folders
 * and files with an extension filter, picking the storage root from the setting number, splitting
 * names at the last slash and dot, and generating date-stamped names.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDcardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesListsReadsAndDeletesFiles() {
        SDcard card = new SDcard(context, 0, "calls", "note", "log");
        assertTrue(card.writeTextFile("first\r\nsecond"));
        // The text was written with a CR LF line end and comes back with plain LF ends and a
        // trailing newline, so readTextFile rebuilds the lines rather than returning the raw
        // bytes.
        assertEquals("first\nsecond\n", card.readTextFile());
        SDcard floats = new SDcard(context, 0, "calls/data.bin");
        assertTrue(floats.writeFile(new float[]{1.5f, -2f}));
        assertArrayEquals(new float[]{1.5f, -2f}, floats.readFile(), 0f);

        assertArrayEquals(new String[]{"calls"}, new SDcard(context, 0).getFoldersList());
        card.setExt("log");
        assertArrayEquals(new String[]{"note.log"}, card.getFilesList());
        // An empty extension turns the filter off, so the .bin file is listed too; the list is
        // sorted because its order is not fixed.
        card.setExt("");
        String[] all = card.getFilesList();
        Arrays.sort(all);
        assertArrayEquals(new String[]{"data.bin", "note.log"}, all);

        // The extension is empty at this point, so the full path ends with the bare name and no
        // dot.
        assertTrue(card.getPathFolderNameExt().endsWith("/calls/note"));
        card.setNameExt("note.log");
        assertTrue(card.deleteFile());
        // The second delete finds no file and returns false.
        assertFalse(card.deleteFile());
    }

    @Test
    public void storageSettingPicksTheFolder() {
        assertEquals(context.getFilesDir().toString(), new SDcard(context, 0).getPath());
        File[] external = ContextCompat.getExternalFilesDirs(context, null);
        // Setting 2 takes the second external folder when there are two, and the only one
        // otherwise.
        assertEquals(external[external.length == 1 ? 0 : 1].toString(), new SDcard(context, 2).getPath());
        assertEquals(external[0].toString(), new SDcard(context, 1).getPath());
    }

    @Test
    public void namesAndExtensionsAreSplitAtTheLastSlashAndDot() {
        // The dot in "rec.v1" belongs to the folder, so the name has no extension.
        SDcard card = new SDcard(context, 0, "rec.v1/file");
        assertEquals("file", card.getName());
        assertEquals("", card.getExt());
        assertTrue(card.getPathFolder().endsWith("/rec.v1"));

        card.setNameExt("a.b.wav");
        assertEquals("a.b", card.getName());
        assertEquals("wav", card.getExt());
        card.setNameExt("plain");
        assertEquals("plain", card.getNameExt());

        card.setName("20260101-101500-5550100");
        // The address is the part after the second dash; a name with no dashes gives an empty
        // address.
        assertEquals("5550100", card.getAddress());
        card.setName("101500");
        assertEquals("", card.getAddress());
    }

    @Test
    public void generatedNamesFollowTheDatePattern() {
        SDcard card = new SDcard(context, 0);
        assertTrue(card.generateName(0).matches("\\d{8}-\\d{6}"));
        assertTrue(card.generateName(3).matches("\\d{8}-\\d{6}-3"));
        // generateName also sets the name and leaves the extension empty, so name and
        // name-with-extension agree.
        assertEquals(card.getName(), card.getNameExt());
    }
}
