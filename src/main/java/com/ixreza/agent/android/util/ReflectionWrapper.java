package com.ixreza.agent.android.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads a private field or calls a private method: new ReflectionWrapper(obj).field(n).ofClass(C)
 * .getAs(T), or .method(n, types...).invoke(T, args...). The member is looked up on the declaring
 * class given by ofClass, else on the object's class; failures throw.
 */
public final class ReflectionWrapper {
    private final Object target;
    private String fieldName;
    private String methodName;
    private Class<?>[] parameterTypes;
    private Class<?> owner;

    public ReflectionWrapper(Object target) {
        this.target = target;
    }

    public ReflectionWrapper field(String name) {
        this.fieldName = name;
        return this;
    }

    public ReflectionWrapper method(String name, Class<?>... types) {
        this.methodName = name;
        this.parameterTypes = types;
        return this;
    }

    public ReflectionWrapper ofClass(Class<?> owner) {
        this.owner = owner;
        return this;
    }

    private Class<?> ownerClass() {
        return owner != null ? owner : target.getClass();
    }

    public <T> T getAs(Class<T> type) throws Exception {
        Field field = ownerClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return type.cast(field.get(target));
    }

    public <T> T invoke(Class<T> type, Object... args) throws Exception {
        Method method = ownerClass().getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return type.cast(method.invoke(target, args));
    }
}
