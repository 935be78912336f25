/*
 * Robolectric test of Journal, which stores the printed lines and the data blobs of documents in a
 * database file under an FN string, a shift number and a document number. It reads them back by
 * inclusive ranges of document numbers or of shifts. Line reads come back in a Document, ordered
 * by document and then by line, and data reads come back in a DocumentsData.
 */
package ru.obvonex.drivers10.fptr.journal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Journal as the driver's native core runs it: documents written, then read back by ranges. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    private static final String FN = "9990000000000001";

    private static Document lines(String... texts) {
        Document document = new Document();
        for (String text : texts) {
            Document.DocumentLine line = new Document.DocumentLine();
            line.text = text;
            // Text length mod 2 makes doubleWidth differ between lines; "ИТОГ =10.00" has 11
            // characters and so gets 1.
            line.doubleWidth = text.length() % 2;
            line.height = 2;
            line.font = 1;
            line.linespacing = 3;
            line.brightness = 4;
            document.add(line);
        }
        return document;
    }

    private static List<String> texts(Document document) {
        List<String> result = new ArrayList<>();
        for (Document.DocumentLine line : document.getLines()) {
            // lines() never sets number or shiftNumber, so these show the values the journal
            // filled in from the write, e.g. "1/2 ЧЕК".
            result.add(line.shiftNumber + "/" + line.number + " " + line.text);
        }
        return result;
    }

    @Test
    public void writesDocumentsAndReadsThemBackByNumbersAndShifts() {
        Context context = RuntimeEnvironment.getApplication();
        // The journal lives in a database file in the app's files folder.
        Journal journal = new Journal(context, new File(context.getFilesDir(), "journal.db").getAbsolutePath());
        Date now = new Date();
        journal.writeDocumentLines(FN, 1, 1, lines("СМЕНА 1 ОТКРЫТА"), now);
        journal.writeDocumentLines(FN, 1, 2, lines("ЧЕК", "ИТОГ =10.00"), now);
        journal.writeDocumentLines(FN, 2, 3, lines("СМЕНА 2 ОТКРЫТА"), now);
        // Same shift and document numbers under another FN; no read for FN below returns this
        // line.
        journal.writeDocumentLines("other", 1, 2, lines("чужой ФН"), now);
        // a document written twice keeps its first rows
        journal.writeDocumentLines(FN, 1, 2, lines("ДУБЛЬ", "ДУБЛЬ", "ТРЕТЬЯ"), now);
        // The second write of document 2 keeps ЧЕК and ИТОГ and adds only ТРЕТЬЯ, the row past the
        // two it already had.
        journal.writeDocument(FN, 1, 2, new byte[]{2}, now);
        journal.writeDocument(FN, 2, 3, new byte[]{3}, now);
        // Document 3's data is written a second time; reads return one blob for it, the first one,
        // {3}.
        journal.writeDocument(FN, 2, 3, new byte[]{9}, now);

        assertEquals(List.of("1/2 ЧЕК", "1/2 ИТОГ =10.00", "1/2 ТРЕТЬЯ", "2/3 СМЕНА 2 ОТКРЫТА"),
                texts(journal.getDocumentsLinesByNumbers(FN, 2, 3)));
        assertEquals(List.of("1/1 СМЕНА 1 ОТКРЫТА", "1/2 ЧЕК", "1/2 ИТОГ =10.00", "1/2 ТРЕТЬЯ"),
                texts(journal.getDocumentsLinesByShifts(FN, 1, 1)));
        Document.DocumentLine line = journal.getDocumentsLinesByNumbers(FN, 2, 2).getLines().get(1);
        assertEquals(1, line.doubleWidth);
        assertEquals(2, line.height);
        assertEquals(1, line.font);
        assertEquals(3, line.linespacing);
        assertEquals(4, line.brightness);

        // The range 3..10 runs past the last document and returns just the one that exists.
        List<byte[]> data = journal.getDocumentsByNumbers(FN, 3, 10).getDocuments();
        assertEquals(1, data.size());
        assertArrayEquals(new byte[]{3}, data.get(0));
        // Shifts 1..2 hold data for documents 2 and 3, since document 1 has lines but no data;
        // shifts 3..9 hold nothing and give an empty result, not an error.
        assertEquals(2, journal.getDocumentsByShifts(FN, 1, 2).getDocuments().size());
        assertEquals(0, journal.getDocumentsByShifts(FN, 3, 9).getDocuments().size());
    }
}
