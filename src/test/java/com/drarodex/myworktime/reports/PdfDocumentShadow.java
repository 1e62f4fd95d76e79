/*
 * Replaces PdfDocument under Robolectric. Pages are drawn onto white ARGB bitmaps through a canvas
 * that also records the text drawn. writeTo serialises every started page into a minimal PDF file.
 * Each page becomes a JPEG image object plus a content stream that paints the image across the
 * page and places the recorded texts in render mode 3, which paints nothing but keeps the text
 * readable. finishPage and close do nothing, so pages only need to be started before they are
 * drawn.
 */
package com.drarodex.myworktime.reports;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the platform's PDF writer, which Robolectric lacks (its native document is
 * never created). Each page is drawn on a bitmap canvas of the page size (real pixels under
 * GraphicsMode NATIVE) that also notes the texts drawn; writeTo writes a plain PDF whose pages
 * show the bitmap as a JPEG image with the texts laid over it invisibly, as scanned PDFs do.
 */
@Implements(PdfDocument.class)
public class PdfDocumentShadow {

    /**
     * One canvas per started page, in order; writeTo reads their bitmaps and recorded text.
     */
    private final List<TextCanvas> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pages.add(new TextCanvas(bitmap));
        // Page has no public constructor, so reflection builds it around the new canvas, on which
        // the caller then draws.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, pages.get(pages.size() - 1)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void close() {
    }

    /** Objects: 1 catalog, 2 page tree, 3 font, then for each page: page, contents, image. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // Objects 1 to 3 are fixed, so page i starts at object 4 + 3i; the second page (i = 1)
            // is object 7, its contents 8 and its image 9.
            kids.append(4 + i * 3).append(" 0 R ");
        }
        pdf.write(bytes("%PDF-1.4\n"));
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap bitmap = pages.get(i).bitmap;
            int w = bitmap.getWidth(), h = bitmap.getHeight(), first = 4 + i * 3;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (first + 1) + " 0 R /Resources << /Font << /F 3 0 R >> /XObject << /Im " + (first + 2)
                    + " 0 R >> >> >>", null);
            // cm stretches the unit-square image to w by h from the bottom-left corner; the text
            // then uses font F at size 8 in render mode 3.
            object(pdf, offsets, "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q\nBT /F 8 Tf 3 Tr\n" + pages.get(i).text
                    + "ET", "");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The JPEG bytes pass through an ISO-8859-1 string and back through bytes(), one byte
            // per char both ways, so they come out unchanged and body.length() equals their byte
            // count.
            object(pdf, offsets, jpeg.toString(StandardCharsets.ISO_8859_1.name()), "/Type /XObject /Subtype /Image"
                    + " /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                    + " /Filter /DCTDecode ");
        }
        // Entry 0 is the free list head, then one in-use entry per object with its ten-digit byte
        // offset; /Size counts both.
        StringBuilder end = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            end.append(String.format("%010d 00000 n \n", offset));
        }
        // pdf.size() is read before the table is written, so startxref points at the xref keyword.
        end.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(pdf.size()).append("\n%%EOF\n");
        pdf.write(bytes(end.toString()));
        pdf.writeTo(out);
    }

    /** Writes an object: a dictionary as it is, or a stream with the given dictionary entries. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body, String stream)
            throws IOException {
        // The offset is recorded before writing, and the object number is the list size after
        // adding it, so objects are numbered 1, 2, 3 in write order, matching the references
        // writeTo builds in advance.
        offsets.add(pdf.size());
        pdf.write(bytes(offsets.size() + " 0 obj\n"
                + (stream == null ? body : "<< " + stream + "/Length " + body.length() + " >>\nstream\n" + body
                + "\nendstream") + "\nendobj\n"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A bitmap canvas that also notes each text it draws as a PDF text operation. */
    private static class TextCanvas extends Canvas {
        final Bitmap bitmap;
        final StringBuilder text = new StringBuilder();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        private void note(CharSequence s, float x, float y) {
            // Canvas y runs down from the top and PDF y runs up from the bottom, so y is flipped:
            // y 100 on an 842-high page gives 742. Chars outside 0x20 to 0xFF become "?".
            // Backslashes are escaped before parentheses so the added backslashes are not doubled.
            text.append("1 0 0 1 ").append(Math.round(x)).append(' ').append(bitmap.getHeight() - Math.round(y))
                    .append(" Tm (").append(s.toString().replaceAll("[^\\x20-\\xff]", "?").replace("\\", "\\\\")
                            .replace("(", "\\(").replace(")", "\\)")).append(") Tj\n");
        }

        @Override
        public void drawText(String s, float x, float y, Paint paint) {
            note(s, x, y);
            // The text is still painted into the bitmap, so the JPEG shows it as well.
            super.drawText(s, x, y, paint);
        }

        @Override
        public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
            // Only the drawn range is recorded.
            note(s.subSequence(start, end), x, y);
            super.drawText(s, start, end, x, y, paint);
        }

        @Override
        public void drawTextRun(char[] s, int index, int count, int contextIndex, int contextCount, float x, float y,
                                boolean isRtl, Paint paint) {
            // Only the count chars from index are recorded; the context chars are not.
            note(new String(s, index, count), x, y);
            super.drawTextRun(s, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence s, int start, int end, int contextStart, int contextEnd, float x, float y,
                                boolean isRtl, Paint paint) {
            note(s.subSequence(start, end), x, y);
            super.drawTextRun(s, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }
}
