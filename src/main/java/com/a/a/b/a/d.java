/*
 * Turns the com.a.a.a.b_2 annotation on a type into an adapter. The class named by annotation.a()
 * is instantiated through the stored constructor helper. The instance is then used directly if it
 * is a u, asked for an adapter if it is a v, or wrapped in an l together with whichever of r and
 * com.a.a.i it implements. The package-visible resolver is also called by i for annotated fields.
 */
package com.a.a.b.a;

import com.a.a.r;
import com.a.a.u;
import com.a.a.v;

public final class d implements v {

    private final com.a.a.b.c_2 a;

    public d(com.a.a.b.c_2 constructorConstructor) {
        this.a = constructorConstructor;
    }

    @Override
    public <T> u<T> a(com.a.a.e gson, com.a.a.c.a_2<T> targetType) {
        com.a.a.a.b_2 annotation = targetType.a().getAnnotation(com.a.a.a.b_2.class);
        // A null result means this factory does not handle the type; only annotated types go
        // further.
        if (annotation == null)
            return null;

        return (u<T>) a(a, gson, targetType, annotation);
    }

    u<?> a(com.a.a.b.c_2 constructorConstructor, com.a.a.e gson, com.a.a.c.a_2<?> type, com.a.a.a.b_2 annotation) {
        Class<?> adapterClass = annotation.a();

        // The annotation's class is wrapped by com.a.a.c.a_2.b, given to the constructor helper,
        // and a() on the result yields a fresh instance.
        Object instance = constructorConstructor.a(com.a.a.c.a_2.b(adapterClass)).a();
        u<?> typeAdapter;
        if (instance instanceof u) {
            typeAdapter = (u<?>) instance;
        } else if (instance instanceof v) {
            typeAdapter = ((v) instance).a(gson, type);
        } else {
            boolean isSerializer = instance instanceof r;
            boolean isDeserializer = instance instanceof com.a.a.i;
            // An instance can implement both r and com.a.a.i, in which case l receives both; with
            // only one, the other argument is null.
            if (isSerializer || isDeserializer) {
                r serializer = isSerializer
                        ? (r) instance : null;
                com.a.a.i deserializer = instance instanceof com.a.a.i
                        ? (com.a.a.i) instance : null;
                typeAdapter = new l<>(serializer, deserializer, gson, type, null);
            } else {
                // Any other class in the annotation is rejected, so a misconfigured annotation
                // fails when the adapter is first requested.
                throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter, TypeAdapterFactory,"
                        + " JsonSerializer or JsonDeserializer reference.");
            }
        }

        // The null check is needed because a v may return null from its a(gson, type); with
        // annotation.b() true, the adapter is replaced by whatever its a() returns.
        if (typeAdapter != null && annotation.b()) {
            typeAdapter = typeAdapter.a();
        }

        return typeAdapter;
    }
}
