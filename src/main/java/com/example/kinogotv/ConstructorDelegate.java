package com.example.kinogotv;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.Constructor;

import n0.j_2;

/**
 * Делегат для создания объектов (j_2 и ObjectConstructor)
 */
public final class ConstructorDelegate implements j_2, ObjectConstructor {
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
        switch (this.type) {
            case 1 -> {
                return ConstructorConstructor.e((Class) this.target);
            }
            default -> {
                return ConstructorConstructor.s((Constructor) this.target);
            }
        }
    }
}
