package com.google.firebase.a;

public final class f {
    private Class<?> a;
    private int b;
    private int c;

    public final Class<?> a() {
        return this.a;
    }

    public final boolean b() {
        // Only the exact value 1 reads as true; any other value of b reads as false.
        return this.b == 1;
    }

    public final boolean c() {
        // The sense is inverted here: c must be 0 for this to be true.
        return this.c == 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof f) {
            f dependency = (f) o;
            // Class objects are compared by identity, so equal means the very same loaded class.
            return ((this.a == dependency.a)
                    && (this.b == dependency.b)
                    && (this.c == dependency.c));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Nothing here assigns a, so it may be null; equals already treats two nulls as equal.
        int hashCode = this.a == null ? 0 : this.a.hashCode();
        return (this.c ^ ((((hashCode ^ 1000003) * 1000003) ^ this.b) * 1000003));
    }

    @Override
    public final String toString() {
        return "Dependency{anInterface="
                + this.a
                + ", required="
                + (this.b == 1)
                + ", direct="
                + (this.c == 0)
                + "}";
    }
}
