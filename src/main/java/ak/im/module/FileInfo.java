/*
 * Captures the display data of one file or directory, all computed once in the constructor from
 * its path: name, pinyin, first-letter index, type, modification time, size text and icon
 * resource. There are no setters, so an instance reflects the disk as it was when built.
 * equals(FileInfo) compares every field.
 */
package ak.im.module;

import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.utils.DateUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.PinyinUtils;
import ak.im.utils.ResourceUtils;

import java.io.File;

public class FileInfo {
    private String name;
    private String type;
    private String strSize;
    private String strTime;
    private String absPath;
    private long longSize;
    private long longTime;
    private boolean isDir;

    private String parentabsPath;
    private int imageResID;
    private String namepy;
    private String nameFirstChar;
    private String sortLetters;

    /**
     * Reads the file system here; per java.io.File, a missing path gives time 0 and length 0 and
     * is treated as a file.
     */
    public FileInfo(String file) {
        nameFirstChar = null;
        sortLetters = null;
        absPath = file;

        File f = new File(absPath);
        parentabsPath = f.getParent();
        name = f.getName();
        namepy = PinyinUtils.getPingYin(name);
        nameFirstChar = PinyinUtils.getPinYinHeadChar(name);
        // The sort letter stays "#" unless the pinyin's first character, upper-cased, is A to Z; a
        // pinyin starting with "w" gives "W", one starting with a digit keeps "#".
        sortLetters = "#";
        if (null != namepy && !namepy.isEmpty() && !"".equals(namepy.trim())) {
            String nameSort = namepy.substring(0, 1).toUpperCase();
            if (nameSort.matches("[A-Z]")) {
                sortLetters = nameSort.toUpperCase();
            }
        }
        isDir = f.isDirectory();
        type = FileUtil.getFileType(name, isDir);
        longTime = f.lastModified();
        strTime = DateUtils.getDate(longTime, "yyyy-MM-dd HH:mm:ss");

        // Files get their byte length and formatted size text; directories get size 0 and text
        // made of FileUtil.getDirs' count followed by the file_count_ex resource string.
        if (!isDir) {
            longSize = f.length();
            strSize = FileUtil.longSizeToStr(longSize);
        } else {
            longSize = 0;
            strSize = FileUtil.getDirs(absPath) + ResourceUtils.getString(BroadcastHelper.getResource(), R.string.file_count_ex);
        }

        imageResID = FileUtil.getImageResId(type);
    }

    public String getAbsPath() {
        return absPath;
    }

    public int getImageResID() {
        return imageResID;
    }

    public long getLongSize() {
        return longSize;
    }

    public long getLongTime() {
        return longTime;
    }

    public String getName() {
        return name;
    }

    public String getNameFirstChar() {
        return nameFirstChar;
    }

    public String getNamepy() {
        return namepy;
    }

    public String getParentabsPath() {
        return parentabsPath;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public String getStrSize() {
        return strSize;
    }

    public String getStrTime() {
        return strTime;
    }

    public String getType() {
        return type;
    }

    public boolean isDir() {
        return isDir;
    }

    /**
     * Takes a FileInfo parameter, so it is chosen only where the argument's static type is
     * FileInfo; calls through Object use Object's identity check. All twelve compared values must
     * match for true.
     */
    public boolean equals(FileInfo f) {
        if (f == null) return false;
        if ((this.getAbsPath().equals(f.getAbsPath()))
                && (this.getImageResID() == f.getImageResID())
                && (this.getLongSize() == f.getLongSize())
                && (this.getLongTime() == f.getLongTime())
                && (this.getName().equals(f.getName()))
                && (this.getNameFirstChar().equals(f.getNameFirstChar()))
                && (this.getNamepy().equals(f.getNamepy()))
                && (this.getParentabsPath().equals(f.getParentabsPath()))
                && (this.getSortLetters().equals(f.getSortLetters()))
                && (this.getStrSize().equals(f.getStrSize()))
                && (this.getStrTime().equals(f.getStrTime()))
                && (this.getType().equals(f.getType()))) {
            return true;
        } else {
            return false;
        }
    }
}
