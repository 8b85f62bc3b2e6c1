/*
 * Exposes one permission name as a constant string for other code.
 */
package jp.ralnevan.am.shellapp.sample;

public final class Manifest {

    public static final class permission {
        /**
         * Compile-time constant, so code that uses it gets the value inlined when built.
         */
        public static final String C2D_MESSAGE="jp.ralnevan.am.g12023022.lite.permission.C2D_MESSAGE";
    }

    public Manifest() {}
}
