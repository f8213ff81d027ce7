package cohen.util;

/**
 *** Shared helpers of the cohen library.
 **/
public class JMC {

  /**
   *** Abort: never returns, but throws an unchecked exception carrying
   *** the message.
   **/
  public static void fatal(String message) {
    throw new RuntimeException( message );
  }
}
