package cohen.math;

/*********************************************************************

	  Class cohen.math.SimMatrix
  ---------------------------------------------------------
  Subclass of IMatrix which can give statistical measures of how well a
model is performing.  Has a few more statistical measures than
StatsMatrix, but isn't (currently) useful for a problem with >2
classes.

	
**********************************************************************/


public class SimMatrix extends StatsMatrix {

    /////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public SimMatrix() {}
    /**
     * A square A by A matrix, one row and one column per class.
     */
    public SimMatrix(int A) { super(A, A); }
    public SimMatrix(IMatrix matrix) { super(matrix); }
    public SimMatrix(int[][] data) { super(data); }
    
    
    /////////////////////////////////////////////////////////////////
    // METHODS
    /** Returns the percent of correct predictions, where a model
     * predicts the right thing IFF the image of var x and of var a
     * are equal.  
     */
    public final double pctRight() {
	// The diagonal over the grand total. Example: [[3,1],[1,5]] gives 8/10 = 80.0. An all-zero
	// matrix reports 100 rather than dividing by zero.
	int size = this.data.length;
	int num = 0;
	int denom = 0;
	for (int i = 0; i < size; i++)
	    for (int j = 0; j < size; j++) {
		denom += this.data[i][j];
		if (i == j) num += this.data[i][j];
	    }
	if (denom == 0) return 100.0;
	return ((double) num/(double) denom) *100.0;
    }

    /** Compute the Matthews correlation coefficient.  It is a measure
     * of how good your performance is: 1 = perfect, 0 = random, <0 is
     * bad.  Note that the ranges are wrong if you have a model which
     * is predicting more than 2 classes.  This is only correct for
     * 0/1 models.
     */
    public final double matthews(int index) {
	double TP = 0;
	double TN = 0;
	double FP = 0;
	double FN = 0;
	int size = this.data.length;

	// The row and column at index form the class being scored and every other class is pooled. The
	// diagonal cell is TP, the rest of that row FP, the rest of that column FN, and cells outside
	// both TN.
	for (int i = 0; i < size; i++)
	    for (int j = 0; j < size; j++) {
		if ((i == index) || (j == index)) {
		    if (i == index) {
			if (j == index) TP += this.data[i][j]; // scored 1, was 1
			else FP += this.data[i][j];            // scored 1, was 0 
		    }
		    else FN+= this.data[i][j];                 // scored 0, was 1
		}
		else TN+= this.data[i][j];               // scored 0, was 0
	    }
	// Counts are held as doubles, so the product of four sums cannot overflow int.
	double product = (TN + FP)*(TN + FN)*(TP + FP)*(TP + FN);
	// Any empty margin makes the product 0, and 0 is returned in place of a division by zero.
	// Example: [[3,1],[1,5]] with index 1 gives (15-1)/sqrt(4*4*6*6) = 14/24, about 0.583.
	if (product <= 0) return 0;
	return (TP*TN - FP*FN)/Math.sqrt(product);
    }

    //----------------------------------------------------------------
    // %correct = percent selected varient behaves correctly.
    /** Returns the percent which is correct for x, correct, and total. 
     * In other words, what percent of OBSERVED var x satisfy the model?
     * Equal to 100 * #(same) / #(OBSERVED x)
     */
    public final double pctRightActually(int index) {
	int size = this.data.length;
	int denom = 0;
	// This is a row sum. A row with no cases reports 100.
	for (int j = 0; j < size; j++)
	    denom += this.data[index][j];
	int num = this.data[index][index];
	if (denom == 0) return 100.0;
	return (((double) num)/ ((double) denom))*100.0;
    }
    /** Returns the number of OBSERVED x which are correct in the model. 
     * Equal to #(same) of class x
     */
    public final int rightActually(int index) {
	return this.data[index][index];
    }
    /** Returns the number of wrong x.  Equal to #(not the same) for
     * class x.  It must be relative to class x!
     */
    public final int wrongActually(int index) {
	int size = this.data.length;
	int num = 0;
	for (int j = 0; j < size; j++)
	    num += this.data[index][j];
	return num - this.data[index][index];
    }
    /** Returns the total set for OBSERVED var x.  Equal to #(total in
     * given class)
     */
    public final int totalActually(int index) {
	int num = 0;
	int size = this.data.length;
	for (int j = 0; j < size; j++)
	    num += this.data[index][j];
	return num;
    }
    /** Add a prediction to the correctness matrix, where a model
     * predicts y for what is really an x (rows are OBSERVED classes).
     */
    public final void addPrediction(int observed, int nModel) {
	// Row is the observed class and column the predicted one. Out-of-range indices throw.
	this.data[observed][nModel]++;
    }


    //----------------------------------------------------------------
    // %positive = percent selected var which are correct.
    /** Returns 100 * # correct / #total for predicted class x. */
    public final double pctRightPred(int index) {
	int size = this.data.length;
	int denom = 0;
	// This is a column sum, the counterpart of pctRightActually. An unused predicted class reports
	// 100.
	for (int j = 0; j < size; j++)
	    denom += this.data[j][index];
	int num = this.data[index][index];
	if (denom == 0) return 100.0;
	return (((double) num)/ ((double) denom))*100.0;
    }
    /** Returns the number of PREDICTED var x which are correct under the model */
    public final int rightPred(int index) {
	return this.data[index][index];
    }
    /** Returns the number of wrong x */
    public final int wrongPred(int index) {
	int size = this.data.length;
	int num = 0;
	for (int j = 0; j < size; j++)
	    num += this.data[j][index];
	return num - this.data[index][index];
    }
    /** Returns the total set predicted for var x */
    public final int totalPred(int index) {
	int num = 0;
	int size = this.data.length;
	for (int j = 0; j < size; j++)
	    num += this.data[j][index];
	return num;
    }
}
