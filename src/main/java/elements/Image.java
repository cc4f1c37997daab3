package elements;

import android.graphics.BitmapFactory;

import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import config.SessionConfig;

import core.LayoutNode;

import render.PropertyStore;

import java.io.IOException;

/**
 * An image (PNG or JPEG bytes) drawn at a fixed position with a given height; the width keeps the image's aspect.
 * Height, left and bottom are kept as the properties 27, 34 and 14.
 */
public class Image extends PropertyStore implements Element, LayoutNode {
    public final byte[] data;

    public Image(byte[] data) {
        this.data = data;
    }

    public void setHeight(float height) {
        setProperty(27, height);
    }

    /** Places the image's lower left corner at (left, bottom) on the page. */
    public void setFixedPosition(float left, float bottom) {
        setProperty(34, left);
        setProperty(14, bottom);
    }

    @Override
    public Object getProperty(int key) {
        return properties.get(key);
    }

    @Override
    public LayoutNode createLayout() {
        return this;
    }

    @Override
    public void draw(SessionConfig canvas) throws IOException {
        PDImageXObject image = LosslessFactory.createFromImage(canvas.document.pd, BitmapFactory.decodeByteArray(data, 0, data.length));
        float height = (Float) getProperty(27);
        canvas.stream.drawImage(image, (Float) getProperty(34), (Float) getProperty(14), height * image.getWidth() / image.getHeight(), height);
    }
}
