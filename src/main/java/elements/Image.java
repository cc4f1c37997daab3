package elements;

import android.graphics.BitmapFactory;

import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.util.Matrix;

import config.SessionConfig;

import core.LayoutNode;

import render.PropertyStore;

import java.io.IOException;

/**
 * An image (PNG or JPEG bytes) drawn at a fixed position with a given height; the width keeps the image's aspect.
 * Height, left, bottom and rotation angle are kept as the properties 27, 34, 14 and 55.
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

    /** Turns the image counter-clockwise by the angle (radians); the box of the turned image keeps its lower left corner at the fixed position. */
    public void setRotationAngle(double angle) {
        setProperty(55, angle);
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
        float height = (Float) getProperty(27), width = height * image.getWidth() / image.getHeight();
        double angle = isSet(55) ? (Double) getProperty(55) : 0;
        // The turned image's edges, from its lower left corner: along its width and along its height.
        float wx = (float) (width * Math.cos(angle)), wy = (float) (width * Math.sin(angle));
        float hx = (float) (-height * Math.sin(angle)), hy = (float) (height * Math.cos(angle));
        float left = (Float) getProperty(34) - Math.min(0, wx) - Math.min(0, hx);
        float bottom = (Float) getProperty(14) - Math.min(0, wy) - Math.min(0, hy);
        canvas.stream.drawImage(image, new Matrix(wx, wy, hx, hy, left, bottom));
    }
}
