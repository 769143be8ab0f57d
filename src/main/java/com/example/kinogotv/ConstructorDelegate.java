package com.example.kinogotv;

import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Constructor;

/**
 * Делегат для создания объектов (ObjectConstructor)
 */
public final class ConstructorDelegate implements ObjectConstructor {
    public final int type;
    public final Object target;

    public ConstructorDelegate(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public Object construct() {
        // type picks the construction path: 1 means target is a Class; any other value means
        // target is a Constructor. A mismatched target fails with ClassCastException.
        // Reflection and allocation errors reach the caller unchanged, without a throws clause.
        try {
            switch (this.type) {
                case 1 -> {
                    return UnsafeAllocator.INSTANCE.newInstance((Class) this.target);
                }
                default -> {
                    return ((Constructor) this.target).newInstance();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
