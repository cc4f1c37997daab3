/*
 * Drives a RenderSession over a real PDF page under Robolectric. One test checks defaults and
 * property changes, and that added images reach the page's last content stream. The other builds a
 * minimal tagged PDF and checks that closing flushes the session's tagging hints. Both open the
 * first page through session, which keeps the SessionConfig in canvas so the test can release it
 * after closing.
 */
package render;

import android.graphics.Bitmap;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import com.tom_roush.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;

import config.SessionConfig;

import elements.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pdf.Document;
import pdf.Page;

import props.Measure;

import tagging.TagNode;
import tagging.TagStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A render session's defaults and properties, adding elements (drawn on the page) and closing it. */
@RunWith(RobolectricTestRunner.class)
public class RenderSessionTest
{
	private SessionConfig canvas;
	
	private RenderSession session(InputStream pdf) throws Exception
	{
		Page page = new Document(pdf).getPage(1);
		canvas = new SessionConfig(page);
		return new RenderSession(canvas, page.getPageSize());
	}
	
	private static Image image(float left)
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The 4 by 2 bitmap at height 10 is placed at (left, 20). The content check below expects
		// its matrix to end with 10, left and 20.
		Image image = new Image(png.toByteArray());
		image.setHeight(10F);
		image.setFixedPosition(left, 20F);
		return image;
	}
	
	@Test
	public void defaultsPropertiesAddAndClose() throws Exception
	{
		RenderSession session = session(RuntimeEnvironment.getApplication().getAssets().open("OMR_Sheet_60.pdf"));
		assertEquals(420f, session.environment.width, 0);
		assertEquals(12f, ((Measure) session.getDefault(24)).value, 0);
		// assertSame shows that a default is made once and then returned as the same object.
		assertSame(session.getDefault(20), session.getDefault(20));
		assertNull(session.getDefault(108));
		session.setProperty(17, 1);
		session.setProperty(61, 2f);
		session.removeProperty(61);
		assertTrue(session.hasProperty(17));
		assertFalse(session.hasProperty(61));
		// Closing before anything is added leaves scheduler null, so the scheduler that the later
		// adds use is made by addElement.
		session.close();
		assertNull(session.scheduler);
		
		session.addElement(image(30));
		session.addElement(image(60));
		assertTrue(session.stack.isEmpty());
		// The scheduler sees 17 as set, but sees 61 as 0.75 rather than the removed 2.
		assertEquals(0.75f, session.scheduler.getProperty(61));
		assertEquals(1, session.scheduler.getProperty(17));
		session.close();
		canvas.release();
		PDPage page = session.document.pd.getPage(0);
		Iterator<PDStream> streams = page.getContentStreams();
		PDStream last = null;
		while (streams.hasNext())
			last = streams.next();
		String drawn = new String(last.toByteArray());
		// In "a b c d e f cm" the last three numbers are the height d and the translation e, f:
		// here 10, the image's left, and the bottom 20.
		assertTrue(drawn, drawn.contains(" 10 30 20 cm") && drawn.contains(" 10 60 20 cm"));
	}
	
	@Test
	public void closeFinishesTheTagsOfATaggedDocument() throws Exception
	{
		PDDocument tagged = new PDDocument();
		tagged.addPage(new PDPage());
		PDMarkInfo marked = new PDMarkInfo();
		marked.setMarked(true);
		tagged.getDocumentCatalog().setMarkInfo(marked);
		// A page, a marked MarkInfo and an empty structure tree root give the session a tagged
		// document to open.
		tagged.getDocumentCatalog().setStructureTreeRoot(new PDStructureTreeRoot());
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		tagged.save(pdf);
		RenderSession session = session(new ByteArrayInputStream(pdf.toByteArray()));
		session.addElement(image(30));
		session.addElement(image(60));
		TagStructure tags = session.getTableState();
		assertEquals(1, tags.groups.size());
		assertEquals(2, tags.rules.get("Table").size());
		// Copied before close, because flushing removes each hint from links and these keys would
		// be gone.
		List<TagNode> hints = new ArrayList<>(tags.links.keySet());
		assertEquals(2, hints.size());
		session.close();
		assertTrue(tags.groups.isEmpty());
		assertTrue(tags.links.isEmpty());
		assertTrue(TagStructure.isFlushed(hints.get(0)) && TagStructure.isFlushed(hints.get(1)));
	}
}
