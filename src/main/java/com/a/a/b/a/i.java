/*
 * Builds a reflection-driven adapter for object types. The factory collects the declared fields of
 * the class and of each superclass below Object, keeps those the excluder allows in at least one
 * direction, and maps every JSON name to a b_2 bound field in a LinkedHashMap. Each bound field's
 * adapter comes from d when the field carries com.a.a.a.b_2, otherwise from the context. The
 * resulting a_2 writes the map's fields in insertion order and, when reading, creates the instance
 * first and then fills the fields named in the input.
 */
package com.a.a.b.a;

import com.a.a.d_2;
import com.a.a.s;
import com.a.a.u;
import com.a.a.v;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements v {

    private final com.a.a.b.c_2 a;
    private final d_2 b;
    private final com.a.a.b.d c;
    private final d d;

    public i(com.a.a.b.c_2 constructorConstructor, d_2 fieldNamingStrategy, com.a.a.b.d excluder, d annotationFactory) {
        this.a = constructorConstructor;
        this.b = fieldNamingStrategy;
        this.c = excluder;
        this.d = annotationFactory;
    }

    /**
     * Creates the read, write and should-write callbacks for one field under one JSON name,
     * capturing the field, its adapter and its flags.
     */
    private b_2 a(final com.a.a.e context, final Field field, final String name, final com.a.a.c.a_2<?> fieldType, boolean serialize, boolean deserialize) {
        final boolean primitive = com.a.a.b.i.a((Type) fieldType.a());
        com.a.a.a.b_2 annotation = field.getAnnotation(com.a.a.a.b_2.class);
        u<?> mapped = null;
        if (annotation != null) {
            mapped = d.a(a, context, fieldType, annotation);
        }
        // Records whether the annotation supplied the adapter. If it did, writing uses it as is;
        // otherwise writing goes through an m built from the context, the adapter and
        // fieldType.b().
        final boolean jsonAdapterPresent = mapped != null;
        if (mapped == null) mapped = context.a(fieldType);

        final u<?> typeAdapter = mapped;
        return new b_2(name, serialize, deserialize) {
            @Override
            void a(com.a.a.d.c_2 writer, Object value)
                    throws IOException, IllegalAccessException {
                Object fieldValue = field.get(value);
                u t =
                        jsonAdapterPresent ? typeAdapter
                                : new m(context, typeAdapter, fieldType.b());
                t.a(writer, fieldValue);
            }
            @Override
            void a(com.a.a.d.a_2 reader, Object value)
                    throws IOException, IllegalAccessException {
                Object fieldValue = typeAdapter.b(reader);
                // A null read result is stored only when primitive is false, so for fields where
                // primitive is true the previous value stays in place.
                if (fieldValue != null || !primitive) {
                    field.set(value, fieldValue);
                }
            }
            @Override
            public boolean a(Object value) throws IOException, IllegalAccessException {
                // A field is written only when its write flag is set and its value is not the
                // containing object itself, so a direct self-reference is skipped. Alternate names
                // always have the flag cleared.
                if (!i) return false;
                return field.get(value) != value;
            }
        };
    }

    /**
     * Without the com.a.a.a.c_2 annotation, the one name comes from the naming strategy. With it,
     * the annotation's a() comes first, followed by its b() alternates; a()="id" with
     * b()={"ID","_id"} gives ["id","ID","_id"].
     */
    private List<String> a(Field f) {
        com.a.a.a.c_2 annotation = f.getAnnotation(com.a.a.a.c_2.class);

        if (annotation == null) {
            String name = b.translateName(f);
            return Collections.singletonList(name);
        }

        String serializedName = annotation.a();
        String[] alternates = annotation.b();
        if (alternates.length == 0) {
            return Collections.singletonList(serializedName);
        }

        List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
        fieldNames.add(serializedName);
        for (String alternate : alternates) {
            fieldNames.add(alternate);
        }
        return fieldNames;
    }

    private Map<String, b_2> a(com.a.a.e context, com.a.a.c.a_2<?> type, Class<?> raw) {
        Map<String, b_2> result = new LinkedHashMap<String, b_2>();
        // Interfaces produce an empty map, so their adapter writes empty objects and reads nothing
        // into the instance.
        if (raw.isInterface()) {
            return result;
        }

        Type declaredType = type.b();
        // Walks from the requested class up through its superclasses and stops before Object, so
        // subclass fields enter the map before inherited ones.
        while (raw != Object.class) {
            Field[] fields = raw.getDeclaredFields();
            for (Field field : fields) {
                boolean serialize = a(field, true);
                boolean deserialize = a(field, false);
                if (!serialize && !deserialize) {
                    continue;
                }
                // Needed so that get and set succeed on private fields; that is why the adapters
                // treat IllegalAccessException as impossible.
                field.setAccessible(true);
                Type fieldType = com.a.a.b.b_2.a(type.b(), raw, field.getGenericType());
                List<String> fieldNames = a(field);
                b_2 previous = null;
                for (int i = 0, size = fieldNames.size(); i < size; ++i) {
                    String name = fieldNames.get(i);
                    // Only the first name writes; alternates only read. For ["id","ID"], "id" is
                    // written and read, while "ID" is only read.
                    if (i != 0) serialize = false;
                    b_2 boundField = a(context, field, name,
                            com.a.a.c.a_2.a(fieldType), serialize, deserialize);
                    b_2 replaced = result.put(name, boundField);
                    // previous keeps the first entry that one of this field's names displaced. The
                    // displaced entry may come from a subclass field handled earlier, or from this
                    // field's own earlier name.
                    if (previous == null) previous = replaced;
                }
                // Any name clash, even between a field and its own alternate, fails the whole
                // factory call rather than letting one field silently win.
                if (previous != null) {
                    throw new IllegalArgumentException(declaredType
                            + " declares multiple JSON fields named " + previous.h);
                }
            }
            // Moves up one level, resolving the generic superclass against the current type so
            // inherited field types can be resolved on the next pass.
            type = com.a.a.c.a_2.a(com.a.a.b.b_2.a(type.b(), raw, raw.getGenericSuperclass()));
            raw = type.a();
        }
        return result;
    }

    public boolean a(Field f, boolean serialize) {
        return a(f, serialize, c);
    }

    /**
     * A field counts for a direction only if the excluder rejects neither its declared type nor
     * the field itself for that direction.
     */
    static boolean a(Field f, boolean serialize, com.a.a.b.d excluder) {
        return !excluder.a(f.getType(), serialize) && !excluder.a(f, serialize);
    }

    /**
     * One JSON name bound to a field: h is the name, i says whether it is written, and j says
     * whether it is read.
     */
    static abstract class b_2 {
        final String h;
        final boolean i;
        final boolean j;

        protected b_2(String name, boolean serialized, boolean deserialized) {
            this.h = name;
            this.i = serialized;
            this.j = deserialized;
        }

        abstract void a(com.a.a.d.c_2 writer, Object value)
                throws IOException, IllegalAccessException;

        abstract void a(com.a.a.d.a_2 reader, Object target)
                throws IOException, IllegalAccessException;

        abstract boolean a(Object object)
                throws IOException, IllegalAccessException;
    }

    @Override
    public <T> u<T> a(com.a.a.e gson, com.a.a.c.a_2<T> type) {
        Class<? super T> raw = type.a();

        // Primitive classes are not assignable to Object, so they get null here instead of a
        // reflective adapter.
        if (!Object.class.isAssignableFrom(raw)) {
            return null;
        }

        // The constructor and the bound-field map are built once per factory call and then shared
        // by every use of the returned adapter.
        com.a.a.b.h<T> constructor = a.a(type);
        return new a_2<T>(constructor, a(gson, type, raw));
    }

    public static final class a_2<T> extends u<T> {
        private final com.a.a.b.h<T> a;
        private final Map<String, b_2> b;

        a_2(com.a.a.b.h<T> constructor, Map<String, b_2> boundFields) {
            this.a = constructor;
            this.b = boundFields;
        }

        @Override
        public void a(com.a.a.d.c_2 out, T value) throws IOException {
            // A null value calls out.f() and produces no object body.
            if (value == null) {
                out.f();
                return;
            }

            out.d();
            try {
                // Alternate-name entries are in this map too, but their write flag is false, so
                // they are never emitted.
                for (b_2 boundField : b.values()) {
                    if (boundField.a(value)) {
                        out.a(boundField.h);
                        boundField.a(out, value);
                    }
                }
            } catch (IllegalAccessException e) {
                // Fields were made accessible when they were bound, so an access failure here
                // breaks that assumption and is raised as an error.
                throw new AssertionError(e);
            }
            out.e();
        }

        @Override
        public T b(com.a.a.d.a_2 in) throws IOException {
            // A null token is consumed so the reader advances past it before null is returned.
            if (in.f() == com.a.a.d.b_2.NULL) {
                in.j();
                return null;
            }

            // The instance exists before any field is read, so fields missing from the input keep
            // whatever the constructor helper left.
            T instance = a.a();

            try {
                in.c();
                while (in.e()) {
                    String name = in.g();
                    b_2 field = b.get(name);
                    // Unknown names and names whose read flag is false have their values skipped.
                    // When a name repeats in the input, the later value overwrites the earlier
                    // one.
                    if (field == null || !field.j) {
                        in.n();
                    } else {
                        field.a(in, instance);
                    }
                }
            } catch (IllegalStateException e) {
                // Reader state errors are rethrown wrapped in s.
                throw new s(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            in.d();
            return instance;
        }
    }
}
