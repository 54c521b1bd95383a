/*
 * Wraps a native category item that holds child CMItem entries; everything except construction and
 * destruction is done in native code.
 */
package com.soldenor.mlplayer.business;

public class CMCatItem extends CMItem {
    public CMCatItem() {
        super(0);
        nativeConstructor();
    }

    /**
     * Wraps an existing native handle instead of creating a new one, and finalize still passes it
     * to nativeDestructor.
     */
    protected CMCatItem(int nativeObj) {
        super(0);
        mNativeObj = nativeObj;
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor();
    private native void nativeDestructor();
    public native CMItem Clone();
    public native boolean Update(CMItem pItem);
    public native int GetCount();
    public native boolean SetCount(int pItem);
    public native CMCatItem CopyFromCMCatItem(CMCatItem pCMCatItem);
    public native CMCatItem CopyFromCMItem(CMItem pItem);
    public native int GetItemCount();
    public native CMItem GetItem(int pItem);
    public native boolean Append(CMItem pItem);
    public native boolean Insert(int pItem, CMItem pItem2);
    public native void Remove(int pItem);
    public native void Clear();
}
