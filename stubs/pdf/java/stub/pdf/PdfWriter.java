/*
 * Stand-in for the PDF writer that Android has natively behind android.graphics.pdf.PdfDocument and
 * Robolectric, the app's host here, lacks. Registered for every run in robolectric.properties. Each
 * page gets a white bitmap as its canvas; the file written has one PDF page per finished page, showing
 * that page's bitmap as an RGB image (Deflate-compressed) that fills the page.
 */
package stub.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class PdfWriter {
	@RealObject
	private PdfDocument document;
	private final List<Bitmap> bitmaps = new ArrayList<>();

	@Implementation
	protected long nativeCreateDocument() {
		// A fixed handle instead of the native document that Android allocates; nativeWriteTo here
		// ignores the handle it is given.
		return 1;
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		// Unlike Android's startPage, this does not throw IllegalStateException for a closed
		// document or an unfinished page. A null info gives no IllegalArgumentException either; it
		// fails here on getPageWidth.
		Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmaps.add(bitmap);
		PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
		ReflectionHelpers.setField(document, "mCurrentPage", page);
		return page;
	}

	/** Objects: 1 catalog, 2 page tree, then for page i its page (3i+3), contents (3i+4) and image (3i+5). */
	@Implementation
	protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
		// The chunk argument goes unused: the whole file is built in memory and written to out at
		// once, where Android copies its native output through that buffer.
		List<PdfDocument.PageInfo> pages = document.getPages();
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		String kids = "";
		for (int i = 0; i < pages.size(); i++)
			kids += (3 * i + 3) + " 0 R ";
		write(pdf, "%PDF-1.4\n");
		object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
		object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
		for (int i = 0; i < pages.size(); i++) {
			int width = pages.get(i).getPageWidth(), height = pages.get(i).getPageHeight();
			object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Im0 "
					+ (3 * i + 5) + " 0 R >> >> /Contents " + (3 * i + 4) + " 0 R >>", null);
			byte[] draw = ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
			object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
			Bitmap bitmap = bitmaps.get(i);
			byte[] image = rgb(bitmap);
			object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height " + bitmap.getHeight()
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.length + " >>", image);
		}
		int xref = pdf.size();
		StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
			table.append(String.format("%010d 00000 n \n", offset));
		write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		pdf.writeTo(out);
	}

	private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
		offsets.add(pdf.size());
		write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");
		if (stream != null) {
			write(pdf, "stream\n");
			pdf.write(stream);
			write(pdf, "\nendstream\n");
		}
		write(pdf, "endobj\n");
	}

	private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
		pdf.write(text.getBytes(StandardCharsets.US_ASCII));
	}

	/** The bitmap's pixels, row by row from the top, as Deflate-compressed RGB bytes. */
	private static byte[] rgb(Bitmap bitmap) throws IOException {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgb = new byte[3 * pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			rgb[3 * i] = (byte) Color.red(pixels[i]);
			rgb[3 * i + 1] = (byte) Color.green(pixels[i]);
			rgb[3 * i + 2] = (byte) Color.blue(pixels[i]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes)) {
			deflater.write(rgb);
		}
		return bytes.toByteArray();
	}
}
