/*
 * Runs the external nw_minarea structural comparison on two proteins and collects its scores, a
 * rigid-body transform and a residue alignment. runOnProteins writes both chains to temporary PDB
 * files and a list file naming them, runs the program, then reads its .stat, .sa and .areadata
 * outputs, named after that list file. Any IOException makes the result null, and the temporary
 * files are deleted afterwards through clean.
 */
package cohen.local;

import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.math.DMatrix;
import cohen.mol.Alignment;
import cohen.mol.Protein;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Minarea extends Program
{
 /**
  * Deletes every output derived from the list file name a, plus check, data1 and data2 in the
  * working directory.
  */
 public void clean(String a)
  {
   new File(a).delete();
   new File(a+".input").delete();
   new File(a+".pdb-summary").delete();
   new File(a+".pdb-concise").delete();
   new File(a+".pdb").delete();
   new File(a+".rayout").delete();
   new File(a+".stat").delete();
   new File(a+".sa").delete();
   new File(a+".areadata").delete();
   new File(a+".align").delete();
   new File(a+".splus-mat").delete();
   new File(a+".splus-lab").delete();
   new File(a+".splus").delete();
   new File(a+".errors").delete();
   new File("check").delete();
   new File("data1").delete();
   new File("data2").delete();
  }

 public String programName() {return "nw_minarea"; }
 /**
  * Holds one comparison's two scores, the translation x, y, z, the angles phi, theta, psi, and the
  * alignment of a's residues to b's.
  */
 public static class Results {
   public double ratio,notRMS,x,y,z,phi,theta,psi;
   public Alignment alignment;

	/**
	 * Writes one line: MINAREA, then ratio, notRMS, x, y, z, phi, theta, psi, in the order parse
	 * reads them back.
	 */
	public void save(Printf pf) throws IOException {
		pf.printf("MINAREA %f ", ratio);
		pf.printf("%f ", notRMS);
		pf.printf("%f ", x);
		pf.printf("%f ", y);
		pf.printf("%f ", z);
		pf.printf("%f ", phi);
		pf.printf("%f ", theta);
		pf.printf("%f\n", psi);
	}
	/**
	 * The first token, the MINAREA tag, is skipped; a line with fewer than nine tokens throws
	 * NoSuchElementException.
	 */
	public void parse(String l) {
		StringTokenizer st = new StringTokenizer(l);
		st.nextToken();
		ratio = StringUtil.atod(st.nextToken());
		notRMS = StringUtil.atod(st.nextToken());
		x = StringUtil.atod(st.nextToken());
		y = StringUtil.atod(st.nextToken());
		z = StringUtil.atod(st.nextToken());
		phi = StringUtil.atod(st.nextToken());
		theta = StringUtil.atod(st.nextToken());
		psi = StringUtil.atod(st.nextToken());
	}
	public Results(String st) {parse(st);}
	public Results() {}

	public DMatrix makeTransform() {
		return DMatrix.makeTransform(x,y,z,phi,theta,psi);
	}
	public DMatrix makeInverseTransform() {
		return DMatrix.makeInverseTransform(x,y,z,phi,theta,psi);
	}
 } 
 /**
  * Both proteins are changed in place: gaps are stripped and monomers renumbered from 1. When
  * getProperty(1) is false, each protein is reduced to CA atoms after getInfo, or only
  * gap-stripped if getInfo fails.
  */
 public Results runOnProteins(Protein a,Protein b)
 {
  String inputf=null, pdbf1=null, pdbf2=null;
  BufferedReader br=null;

  Results mr=new Results();
  a.stripGaps(); b.stripGaps();
  a.renumberMonomers(1);b.renumberMonomers(1);
  if(!a.getProperty(1))
   {
    try
     {
      a.getInfo(null, false , false , true , false , false ,false , false);
      a.stripAllButCA();
     }
    catch (IOException e)
     {
      a.stripGaps();
     }
   }
  if(!b.getProperty(1))
   {
    try
      {
       b.getInfo(null, false  ,false , true , false , false ,false , false);
       b.stripAllButCA();
      }
    catch (IOException e)
      {
       b.stripGaps();
      }
   }

  mr.alignment=new Alignment(a.nMonomers());

  char chainA=a.chainID,chainB=b.chainID;
  try
   {
    // Chain IDs are blanked only while the PDB files are written; the catch restores them too, in
    // case writing fails first.
    a.chainID=b.chainID=' ';
    pdbf1=StringUtil.tmpnam()+".pdb";
    PrintfStream pf=new PrintfStream(pdbf1);
    a.writePDB(pf,true);
    pf.close();
    pdbf2=StringUtil.tmpnam()+".pdb";
    pf=new PrintfStream(pdbf2);
    b.writePDB(pf,true);
    pf.close();
    a.chainID=chainA;b.chainID=chainB;

    inputf=StringUtil.tmpnam();
    PrintfStream of=new PrintfStream(inputf);
    of.printf(":" + pdbf1 + "\n");
    of.printf(":" + pdbf2 + "\n");
    of.close();

    runSilent("-i " + inputf + " -w 3 -A -g 10.0");

    br=new BufferedReader(new FileReader(inputf + ".stat"));
    br.readLine();
    String bf=br.readLine();
    if(bf==null)
     throw new IOException("minarea failed somehow for "+pdbf1+" and "+pdbf2);
    // On the second .stat line the first two tokens are skipped; the third is notRMS and the
    // fourth is the ratio.
    StringTokenizer st=new StringTokenizer(bf," ");
    st.nextToken();st.nextToken(); 
    mr.notRMS=StringUtil.atod(st.nextToken());
    mr.ratio=StringUtil.atod(st.nextToken());
    br.close();
    br=new BufferedReader(new FileReader(inputf + ".sa"));
    br.readLine();
    bf=br.readLine();
    if(bf==null)
     throw new IOException("minarea failed somehow for "+pdbf1+" and "+pdbf2);
    st=new StringTokenizer(bf," ");
    // On the second .sa line eight tokens are skipped; the next six give the translation and the
    // three angles.
    st.nextToken();st.nextToken();st.nextToken();st.nextToken();st.nextToken();st.nextToken();
    st.nextToken();st.nextToken();
    mr.x=StringUtil.atof(st.nextToken());
    mr.y=StringUtil.atof(st.nextToken());
    mr.z=StringUtil.atof(st.nextToken());
    mr.phi=StringUtil.atof(st.nextToken());
    mr.theta=StringUtil.atof(st.nextToken());
    mr.psi=StringUtil.atof(st.nextToken());
    br.close();
    br=new BufferedReader(new FileReader(inputf + ".areadata"));
    while(br.ready())
     {
      // Only lines with text after a [ that contains # are used. That text is split on _, # and ];
      // the first number is b's residue and the second is a's, both 1-based, so 5#3] gives bi=4
      // and ai=2.
      StringTokenizer st1=new StringTokenizer(br.readLine(),"[");
      st1.nextToken();
      if(!st1.hasMoreTokens()) continue;
      bf=st1.nextToken();
      if(bf.indexOf("#")==-1) continue;
      st1=new StringTokenizer(bf,"_#]");
      int ai,bi;
      try
        {
         bi=StringUtil.atoi(st1.nextToken())-1;
         ai=StringUtil.atoi(st1.nextToken())-1;
        }
      catch(NoSuchElementException e)
        {
         throw new IOException("Error (bad format) in alignment file");
        }
      if(ai<0 || ai>=a.nMonomers())
        throw new IOException("Error (a res=" + ai + 
               ", valid [0.." + a.nMonomers() + "]) in alignment file");
      if(bi<0 || bi>=b.nMonomers())
        throw new IOException("Error (b res=" + bi + 
              ", valid [0.." + b.nMonomers() + "]) in alignment file");
      mr.alignment.setAligned(ai,bi);

     }
    br.close();
   }

  catch (IOException e)
   {   
    System.out.println("ioe: "+e.getMessage());
    a.chainID=chainA;b.chainID=chainB;
    mr=null;
   }

  try {if(br!=null) br.close();} catch (IOException e) {}
  if(pdbf1!=null) new File(pdbf1).delete();
  if(pdbf2!=null) new File(pdbf2).delete();
  if(inputf!=null) clean(inputf);
  return mr;
 }

 }
