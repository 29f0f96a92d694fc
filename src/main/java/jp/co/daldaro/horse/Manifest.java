package jp.co.daldaro.horse;

/** Manifest Class */
public final class Manifest {
    /**
     * Nested holder named after the manifest element; it holds permission name strings.
     */
    public static final class permission {
        /**
         * The permission string for C2DM.
         */
        public static final String C2D_MESSAGE = "jp.co.daldaro.horse.permission.C2D_MESSAGE";
    }
}
