/*
 * Maps each sort order to a new File comparator for sorting file lists.
 */
package cn.com.talletia.android.filestorage.helpers;

import java.io.File;
import java.util.Comparator;

/**
 * 文件列表排序方式
 */
public enum OrderType {

    /** 按文件名 */
    NAME,
    /** 按修改时间，新的在前 */
    DATE,
    /** 按大小，大的在前 */
    SIZE;

    public Comparator<File> getComparator() {
        switch (this) {
        case DATE:
            return new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // The long difference is reduced to its sign instead of being cast to int,
                    // which could overflow and flip the order. Because b minus a is used, newer
                    // files come first: if a=1000 and b=2000, diff is 1000, compare returns 1, and
                    // a sorts after b.
                    long diff = b.lastModified() - a.lastModified();
                    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                }
            };
        case SIZE:
            return new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    long diff = b.length() - a.length();
                    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                }
            };
        case NAME:
        default:
            return new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Plain String comparison is case-sensitive and goes by char value, so
                    // uppercase names sort before lowercase ones.
                    return a.getName().compareTo(b.getName());
                }
            };
        }
    }
}
