package com.pingan.datalib.sphandler;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.io.Serializable;

public interface EnhancedEditor extends SharedPreferences.Editor {
    /**
     * 通过key保存数据
     * @param key key
     * @param value value
     * @return EnhancedEditor
     */
    EnhancedEditor putSerializable(String key, @Nullable Serializable value);
}
