package ak.im.module;

/**
 * An image's size and the path of the thumbnail made of it.
 */
public class AKImageInfo {
    public int width;
    public int height;
    public String thumbnailPath;

    public AKImageInfo setWidth(int width) {
        this.width = width;
        return this;
    }

    public AKImageInfo setHeight(int height) {
        this.height = height;
        return this;
    }

    public AKImageInfo setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
        return this;
    }
}
