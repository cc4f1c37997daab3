package pdf;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;

import structure.StructureContext;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A PDF file, either read from a stream or written to one when it is closed (pdfbox-android does the PDF work). Closing
 * also closes the stream.
 */
public class Document implements Closeable {
    public final PDDocument pd;
    private final Closeable stream;
    private final OutputStream out;
    private StructureContext structure;

    public Document(InputStream in) throws IOException {
        pd = PDDocument.load(in);
        stream = in;
        out = null;
    }

    public Document(OutputStream out) {
        pd = new PDDocument();
        stream = out;
        this.out = out;
    }

    /**
     * Appends pages from..to (1-based) of this document to dest. Each copy gets its own resource dictionary, so what is
     * later drawn on one copy is not listed on the others.
     */
    public void copyPagesTo(int from, int to, Document dest) throws IOException {
        for (int i = from; i <= to; i++) {
            PDPage page = dest.pd.importPage(pd.getPage(i - 1));
            page.setResources(new PDResources(new COSDictionary(page.getResources().getCOSObject())));
        }
    }

    /** Page n, counted from 1. */
    public Page getPage(int n) {
        return new Page(this, pd.getPage(n - 1));
    }

    public boolean isTagged() {
        PDMarkInfo markInfo = pd.getDocumentCatalog().getMarkInfo();
        return markInfo != null && markInfo.isMarked();
    }

    public StructureContext structure() {
        if (structure == null) {
            structure = new StructureContext(this);
        }
        return structure;
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            pd.save(out);
        }
        pd.close();
        stream.close();
    }
}
