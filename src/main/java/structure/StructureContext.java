package structure;

import com.tom_roush.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;

import pdf.Document;
import pdf.ObjectKey;
import pdf.Version;

/** The tag structure of a tagged document: its version, the current position, the tags that wait for content. */
public class StructureContext {
    public final Version version;
    public final WaitingTags tracker = new WaitingTags();
    private final TagPointer pointer;

    public StructureContext(Document document) {
        version = Version.of(document.pd.getVersion());
        PDStructureTreeRoot root = document.pd.getDocumentCatalog().getStructureTreeRoot();
        Object at = root != null ? root.getCOSObject() : document.pd.getDocumentCatalog().getCOSObject();
        pointer = new TagPointer(new TagPosition(new ObjectKey(at), new TagOwner("Document")));
    }

    public TagPointer pointer() {
        return pointer;
    }
}
