/*
 * Gives one dependency, an interface class plus two int flags, value semantics. isRequired treats
 * type 1 as required and isDirectInjection treats injection 0 as direct. equals, hashCode and
 * toString all read the same three fields, so instances that agree on them behave as one key in
 * hash maps and sets.
 */
package com.google.firebase.components;

public final class Dependency {
    private Class<?> anInterface;
    private int type;
    private int injection;

    public final Class<?> getInterface() {
        return this.anInterface;
    }

    public final boolean isRequired() {
        // Only the exact value 1 reads as true; any other value of type reads as false.
        return this.type == 1;
    }

    public final boolean isDirectInjection() {
        // The sense is inverted here: injection must be 0 for this to be true.
        return this.injection == 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Dependency) {
            Dependency dependency = (Dependency) o;
            // Class objects are compared by identity, so equal means the very same loaded class.
            return ((this.anInterface == dependency.anInterface)
                    && (this.type == dependency.type)
                    && (this.injection == dependency.injection));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Nothing here assigns anInterface, so it may be null; equals already treats two nulls as equal.
        int hashCode = this.anInterface == null ? 0 : this.anInterface.hashCode();
        // Folds the fields in with the multiplier 1000003, and int multiplication wraps on
        // overflow. For a null interface the first step is 1000003 * 1000003, which wraps to
        // -721379959 before type and then injection are mixed in.
        return (this.injection ^ ((((hashCode ^ 1000003) * 1000003) ^ this.type) * 1000003));
    }

    @Override
    public final String toString() {
        // The required and direct flags printed here use the same tests as isRequired and
        // isDirectInjection, so the text matches what those methods return.
        return "Dependency{anInterface="
                + this.anInterface
                + ", required="
                + (this.type == 1)
                + ", direct="
                + (this.injection == 0)
                + "}";
    }
}
