/*
 * Helpers that press a report's export button and check the results from outside the app: the
 * saved alert, the mail intent with its FileProvider attachments, and the saved CSV, HTML, XLS and
 * PDF files. Each table reader turns a file into one string per row, with cells joined by "|". One
 * expected row can then be checked against all three table formats. The PDF reader depends on the
 * object layout that PdfDocumentShadow writes.
 */
package com.drarodex.myworktime.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import au.com.bytecode.opencsv.CSVReader;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Test steps of the exports: the export button pressed as a user would, and the written files
 * read back as another program would (the PDF's pages and text, the XLS through jxl, the CSV
 * through opencsv, the HTML as text).
 */
class ExportFiles {

    static File file(String name) {
        // The name is appended to FileUtil.fileDir() with no separator between them, so that path
        // must end in one.
        return new File(FileUtil.fileDir() + name);
    }

    /** Presses the export button with "save locally" on and waits for the "saved" alert. */
    static void exportSaved(Activity report) {
        report.findViewById(R.id.ibtn_email).performClick();
        String saved = report.getString(R.string.DB_REPORT_DONE_MSG);
        // The export finishes off the main thread; await pumps the looper until the alert with the
        // done message is showing.
        RepSteps.await(() -> saved.equals(RepSteps.alertMessage()));
    }

    /**
     * Presses the export button with "save locally" off: a mail to this address goes straight to
     * the chosen mail app or, when that app is missing, through a chooser, with these files, each
     * resolving through the app's FileProvider to the written file as the mail app would see it.
     */
    static Intent exportMailed(Activity report, boolean throughChooser, String to, String... files) {
        report.findViewById(R.id.ibtn_email).performClick();
        // peek leaves the intent queued so the next line can take it.
        RepSteps.await(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(throughChooser, Intent.ACTION_CHOOSER.equals(mail.getAction()));
        // A chooser carries the send intent in EXTRA_INTENT; unwrapping it lets the same checks
        // run in both cases.
        mail = throughChooser ? mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<String> names = new ArrayList<>();
        for (Uri uri : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals("com.drarodex.myworktime.provider", uri.getAuthority());
            // Each attachment is resolved through the content resolver as a receiving app would;
            // its display name and size must match a non-empty written file.
            try (Cursor cursor = report.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                assertTrue(file(name).length() > 0);
                assertEquals(file(name).length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
                names.add(name);
            }
        }
        // The comparison is of lists, so the attachments must come in the order given.
        assertEquals(Arrays.asList(files), names);
        return mail;
    }

    /** The saved CSV, HTML and XLS each hold these rows (empty cells at a row's end aside). */
    static void tables(String name, String... rows) throws Exception {
        List<String> expected = Arrays.asList(rows);
        // containsAll ignores order and extra rows, so headers and other rows may sit around the
        // expected ones.
        assertTrue(trimmed(csv(name + ".csv")).containsAll(expected));
        assertTrue(trimmed(html(name + ".html")).containsAll(expected));
        assertTrue(trimmed(xls(name + ".xls")).containsAll(expected));
    }

    private static List<String> trimmed(List<String> rows) {
        // Drops trailing separators, e.g. "Office|8:00||" becomes "Office|8:00", so formats that
        // pad rows with empty cells compare equal.
        return rows.stream().map(row -> row.replaceAll("\\|+$", "")).collect(Collectors.toList());
    }

    /**
     * Reads a PDF: checks its frame and that each page's image decodes and shows dark pixels (it
     * renders); returns "width x height" of the first page, then the texts, "|" before each.
     */
    static String pdf(String name) throws Exception {
        byte[] bytes = Files.readAllBytes(file(name).toPath());
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and
        // image.end() indexes straight into bytes.
        String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.endsWith("%%EOF\n"));
        Matcher image = Pattern.compile("/DCTDecode /Length (\\d+) >>\nstream\n").matcher(pdf);
        int pages = 0;
        for (; image.find(); pages++) {
            Bitmap page = BitmapFactory.decodeByteArray(bytes, image.end(), Integer.parseInt(image.group(1)));
            int dark = 0;
            // Samples every third pixel in row-major order; a pixel is dark below half luminance,
            // and a page needs more than 100 of them.
            for (int p = 0; p < page.getWidth() * page.getHeight(); p += 3) {
                dark += Color.luminance(page.getPixel(p % page.getWidth(), p / page.getWidth())) < 0.5f ? 1 : 0;
            }
            assertTrue("page " + pages + " shows something", dark > 100);
        }
        // Requiring /Count to equal the number of images found ties pages to images; the first
        // MediaBox after it gives the first page's size.
        Matcher box = Pattern.compile("/Count " + pages + " .*?/MediaBox \\[0 0 (\\d+) (\\d+)\\]", Pattern.DOTALL)
                .matcher(pdf);
        assertTrue(box.find());
        StringBuilder text = new StringBuilder(box.group(1) + "x" + box.group(2));
        // Takes each operand of Tj up to a closing parenthesis with no backslash before it, then
        // removes the escapes, so \( becomes (.
        for (Matcher shown = Pattern.compile("\\((.*?)(?<!\\\\)\\) Tj").matcher(pdf); shown.find(); ) {
            text.append('|').append(shown.group(1).replaceAll("\\\\(.)", "$1"));
        }
        return text.toString();
    }

    /** The CSV's rows, each as its cells joined by "|". */
    private static List<String> csv(String name) throws Exception {
        List<String> rows = new ArrayList<>();
        try (CSVReader reader = new CSVReader(new FileReader(file(name)))) {
            for (String[] row : reader.readAll()) {
                rows.add(String.join("|", Arrays.asList(row)));
            }
        }
        return rows;
    }

    /** The rows of the workbook's sheet "Report", each as its cells joined by "|". */
    private static List<String> xls(String name) throws Exception {
        Workbook workbook = Workbook.getWorkbook(file(name));
        Sheet sheet = workbook.getSheet("Report");
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            StringBuilder row = new StringBuilder();
            // Every row spans the sheet's full column count, so short rows end in empty cells,
            // which trimmed removes.
            for (int c = 0; c < sheet.getColumns(); c++) {
                row.append(c > 0 ? "|" : "").append(sheet.getCell(c, r).getContents());
            }
            rows.add(row.toString());
        }
        workbook.close();
        return rows;
    }

    /** The HTML's table rows, each as its cells' texts joined by "|" (a cell's end tag may be left out). */
    private static List<String> html(String name) throws Exception {
        String html = new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        // endsWith is exact, so any whitespace after </html> fails the check.
        assertTrue(html.startsWith("<!DOCTYPE HTML") && html.endsWith("</html>"));
        List<String> rows = new ArrayList<>();
        // Text before the first <tr> has no </tr> and is skipped. Each other piece is cut at
        // </tr>, loses its cell end tags and its leading <td>, and every other <td> becomes "|",
        // e.g. "<td>a</td><td>b" gives "a|b".
        for (String tr : html.split("<tr>")) {
            if (tr.contains("</tr>")) {
                rows.add(tr.substring(0, tr.indexOf("</tr>")).replace("</td>", "").replaceFirst("^<td>", "")
                        .replace("<td>", "|"));
            }
        }
        return rows;
    }
}
