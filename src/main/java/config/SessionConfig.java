package config;

import android.graphics.Color;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;

import pdf.Document;
import pdf.Page;

import java.io.IOException;

/**
 * The drawing surface of one page, with its document. What is drawn is appended after the page's own content, in the
 * graphics state that content leaves (the answer-sheet templates rely on this: they end with a clip).
 */
public class SessionConfig {
    public final Document document;
    public PDPageContentStream stream;

    public SessionConfig(Page page) throws IOException {
        document = page.document;
        stream = new PDPageContentStream(document.pd, page.page, PDPageContentStream.AppendMode.APPEND, true, false);
    }

    public void setFillColor(int color) throws IOException {
        stream.setNonStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Adds a circle of radius r around (x, y) to the current path. */
    public void circle(double x, double y, double r) throws IOException {
        float cx = (float) x, cy = (float) y, d = (float) r, k = (float) (r * 0.5523);
        stream.moveTo(cx + d, cy);
        stream.curveTo(cx + d, cy + k, cx + k, cy + d, cx, cy + d);
        stream.curveTo(cx - k, cy + d, cx - d, cy + k, cx - d, cy);
        stream.curveTo(cx - d, cy - k, cx - k, cy - d, cx, cy - d);
        stream.curveTo(cx + k, cy - d, cx + d, cy - k, cx + d, cy);
    }

    public void fill() throws IOException {
        stream.fill();
    }

    /** Ends the page's drawing; the surface is not used afterwards. */
    public void release() throws IOException {
        stream.close();
        stream = null;
    }
}
