package com.calnolio.user.shared.misc;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Container which contains the necessary data information about one image
 * 
 *
 */
@SuppressWarnings({"RedundantSuppression"})
public final class ImageContainer implements Serializable {
    private int width;
    private int height;
    private long objectID;
    private byte[] imageData;


    // Zero width and height, objectID 0, and no image data until setImage is called.
    public static final ImageContainer createEmpty() {
        return new ImageContainer(0, 0, 0);
    }

    /**
     * Create the empty ImageContainer
     *
     * @param width    the width
     * @param height   the height
     * @param objectID the objectID of the user where this image should be set(may be 0 if it is a default image)
     */
    @SuppressWarnings("SameParameterValue")
    public ImageContainer(int width, int height, long objectID) {
        this.width = width;
        this.height = height;
        this.objectID = objectID;
        // Stays null until setImage, so getImageData may return null.
        this.imageData = null;
    }

    /**
     * @return the width of the image
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of the image
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the objectID of the user or 0 if the image is an default image
     */
    public long getObjectID() {
        return objectID;
    }

    /**
     * @return the image data in byte array format
     */
    public byte[] getImageData() {
        // Returns the stored array itself, so callers share it with this container.
        return imageData;
    }

    /**
     * @param name      the filename of the image. use a filename and not URL syntax to be compatible for all operating systems.
     * @param imageData the image data
     * @param width     the width of the image
     * @param height    the height of the image
     */
    @SuppressWarnings("SameParameterValue")
    public void setImage(String name, byte[] imageData, int width, int height) {
        // Copies the array so later changes to the caller's buffer do not alter this image; null
        // stays null.
        this.imageData = imageData == null ? null : Arrays.copyOf(imageData, imageData.length);
        this.width = width;
        this.height = height;
    }
}
