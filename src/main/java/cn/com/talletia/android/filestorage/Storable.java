/*
 * Marks objects that can be written to storage by supplying their whole content as one byte array.
 */
package cn.com.talletia.android.filestorage;

/**
 * 可存储为文件的对象：提供其字节内容
 */
public interface Storable {

    byte[] getBytes();
}
