package cohen.io;

/**
 * Interface for describing something to an output stream. To use this 
 * interface, an object should implement a method "describe" that 
 * takes as an argument the output stream, and prints a description 
 * of the object to it.
 */
public interface Description {
    /**
     * describe declares no IOException, so implementations must handle any thrown by os.
     */
    public void describe(Printf os);
}
