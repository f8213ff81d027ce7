package cohen.mol.lib;

/**
 * Most PSI-Blast-like objects make use of normal blasts, with the addition
 * of being able to set up their position-specific scoring matrices.
 * This interface includes the normal Blast interface, and adds a method
 * which returns the pertient position-specific scoring matrix information.
 */
public interface PSIBlast extends Blast {

    /**
     * Check isInitialized on the result before reading posMatrix.
     */
    public PSIBlastMatrices getPSIBlastMatrices();
}
