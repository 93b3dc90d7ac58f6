package com.pingan.datalib.sphandler;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.io.Serializable;

public interface EnhancedSharedPreferences extends SharedPreferences {
    /**
     * 提供通过key获取本地数据的方法
     * @param key key
     * @param defValue 默认值
     * @return Serializable
     */
    Serializable getSerializable(String key, @Nullable Serializable defValue);
}
