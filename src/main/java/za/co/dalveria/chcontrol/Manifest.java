/*
 * Holds the custom C2D_MESSAGE permission name as a constant for code.
 */
package za.co.dalveria.chcontrol;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "za.co.dalveria.chcontrol.permission.C2D_MESSAGE";
    }
}
