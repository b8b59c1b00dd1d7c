package ak.im.module;

/**
 * A folder of images on the device, as the folder list of the image picker shows it: its path,
 * name (the last part of the path), first image and how many images it holds.
 */
public class ImageFolder {
    private String dir;
    private String name;
    private String firstImagePath;
    private int count;

    public String getDir() {
        return dir;
    }

    /** Sets the folder's path, and its name from it. */
    public void setDir(String dir) {
        this.dir = dir;
        int i = dir == null ? -1 : dir.lastIndexOf('/');
        this.name = i >= 0 ? dir.substring(i + 1) : dir;
    }

    public String getName() {
        return name;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
