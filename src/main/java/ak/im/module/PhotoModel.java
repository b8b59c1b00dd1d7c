package ak.im.module;

import java.io.File;

/**
 * A picked photo on the preview-before-send screen: its path and file, name, size in kilobytes,
 * whether it is still checked for sending and whether it goes as the original image (source).
 */
public class PhotoModel {
    private final String originalPath;
    private boolean isChecked;
    private String imageName;
    private long imageSize;
    /** The photo's file; public for the screens that read and set it directly. */
    public File mFile;
    private boolean source;

    public PhotoModel(String originalPath, boolean isChecked) {
        this.originalPath = originalPath;
        this.isChecked = isChecked;
        this.mFile = new File(originalPath);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }
}
