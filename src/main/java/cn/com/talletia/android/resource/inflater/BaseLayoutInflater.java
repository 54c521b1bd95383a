/*
 * Wraps the platform LayoutInflater for a given Context and forwards both inflate overloads
 * unchanged; instances can only come from the static from factory, because the constructor is
 * private.
 */
package cn.com.talletia.android.resource.inflater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 布局加载器
 */
public class BaseLayoutInflater {

    private final LayoutInflater inflater;

    private BaseLayoutInflater(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public static BaseLayoutInflater from(Context context) {
        return new BaseLayoutInflater(context);
    }

    public View inflate(int resource, ViewGroup root) {
        return inflater.inflate(resource, root);
    }

    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
        return inflater.inflate(resource, root, attachToRoot);
    }
}
