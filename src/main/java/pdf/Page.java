/*
 * Pairs one pdfbox page with the Document it belongs to and reports the page's media box as a
 * RenderEnvironment.
 */
package pdf;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import env.RenderEnvironment;

/** One page of a Document. */
public class Page {
    public final Document document;
    public final PDPage page;

    /**
     * Package-private, so callers get pages through Document.getPage.
     */
    Page(Document document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    /** The page area (its media box). */
    public RenderEnvironment getPageSize() {
        PDRectangle box = page.getMediaBox();
        return new RenderEnvironment(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
    }
}
