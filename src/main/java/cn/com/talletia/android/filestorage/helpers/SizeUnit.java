/*
 * Multipliers for size units in powers of 1024, so MB.inBytes() is 1,048,576. Values are long so
 * that TB does not overflow.
 */
package cn.com.talletia.android.filestorage.helpers;

/**
 * 文件大小单位
 */
public enum SizeUnit {

    B(1L),
    KB(1024L),
    MB(1024L * 1024L),
    GB(1024L * 1024L * 1024L),
    TB(1024L * 1024L * 1024L * 1024L);

    private final long inBytes;

    SizeUnit(long inBytes) {
        this.inBytes = inBytes;
    }

    public long inBytes() {
        return inBytes;
    }
}
