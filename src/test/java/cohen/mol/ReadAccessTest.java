package cohen.mol;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.Test;

public class ReadAccessTest {

  // an access record: the TER-like atom line with the residue's exposed area in columns 61-65
  private static String record(String res, int n, double area) {
    return String.format("ATOM      0  T   %s A%4d%34s%5.1f\n", res, n, "", area);
  }

  @Test
  public void areaToEnvironment() throws Exception {
    // Ala's largest area is 129 A^2: 3 A^2 is buried, 20 A^2 in between, 100 A^2 exposed
    Protein p = new Protein();
    p.readAccess(new BufferedReader(new StringReader(
      record("ALA", 1, 3.0) + record("ALA", 2, 20.0) + record("ALA", 3, 100.0))), null);
    assertEquals(3, p.residues());
    assertEquals(0, p.AA(0).env);
    assertEquals(1, p.AA(1).env);
    assertEquals(2, p.AA(2).env);
  }
}
