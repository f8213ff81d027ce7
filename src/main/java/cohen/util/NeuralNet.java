package cohen.util;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * A NeuralNet is a backpropagation neural network simulator
 * capable of training and running neural nets.
 * <p> The network is an array of layers.  Each layer
 * holds these data structures:
 *
 * <DL>
 * <DT> n_in
 * <DD> An array of doubles --- the net input for each neuron on the layer.
 * <DT> n_out
 * <DD> An array of doubles --- the output on each neuron on the layer.
 *      Element 0 is the bias unit, fixed at 1.0.
 * <DT> W
 * <DD> A matrix of doubles --- the weights to the next layer; row 0 holds the biases.
 * <DT> Eprime
 * <DD> A matrix of doubles --- the accumulated error gradient for W.
 * </DL>
 */
public class NeuralNet {
	/** @serial */
	private NetData data;
	/** momentum used by steepest descent training */
	public double alpha;
	/** learning rate used by steepest descent training */
	public double epsilon;

	/**
	 * low error is used to determine if network error has dropped
	 * enough over the last few updates during training.
	 */
	public double low_error;

	/**
	 * max error is the maximum error allowed.  If the network error
	 * falls below this, the training is considered done.
	 */
	public double max_error;

	/**
	 * The pattern presenter is an object which, when its presentPatterns() method is called,
	 * presents the training patterns to the net.  The patterns should be presented through
	 * calls to the NeuralNet::prop() and NeuralNet::back() methods.
	 */

	private Trainable patternPresenter;

	/**
	 * Implementors of this interface define objects which
	 * present patterns to a net by calling its NeuralNet::prop() and
	 * NeuralNet::back() methods.
	 * @see NeuralNet
	 */

	public interface Trainable {
		/**
		 * Present the training patterns to the NeuralNet, <code>net</code>,
		 * by calling its prop() and back() methods for each pattern.
		 */
		void presentPatterns(NeuralNet net);
	}

	/**
	 * Create an empty NeuralNet.
	 */
	public NeuralNet() {
	}

	/**
	 * Create a NeuralNet loaded from a Reader that has
	 * already been opened.
	 * @see NeuralNet
	 */
	public NeuralNet(BufferedReader br) throws IOException {
		load(br);
	}

	/**
	 * Create a NeuralNet loaded from a
	 * DataInputStream that has
	 * already been opened.
	 * @see NeuralNet
	 */
	public NeuralNet(DataInputStream dis) throws IOException {
		load(dis);
	}

	/**
	 * Create a NeuralNet loaded from the file with
	 * the given filename.
	 * @see NeuralNet
	 */
	public NeuralNet(String filename) throws IOException {
		load(filename);
	}

	/**
	 * Create a new NeuralNet with <code>es[k]</code>
	 * units on the k'th of
	 * <em>n</em> layers, where <em>n</em> = <code>es.length</code>
	 * and where k runs from from <em>0</em> to <em>n</em>-1.
	 * <p>
	 * Initialize network weights to small random values
	 * with Eprime set to zero.
	 * <p>N.B. new NeuralNets have no patternPresenters.
	 */
	public NeuralNet(int [] es) {
		init(es, null);
	}

	/**
	 * Create a new NeuralNet with <code>es[k]</code>
	 * units on the k'th of
	 * <em>n</em> layers, where <em>n</em> = <code>es.length</code>
	 * and where k runs from from <em>0</em> to <em>n</em>-1.
	 * <p>
	 * The given random number generator is used to initialize network weights.
	 * Net initial state is equivalent for two randomly initialized nets if
	 * their rng's return the same sequence.  Weights are set to small random
	 * values with Eprime zero.
	 * <p>N.B. new NeuralNets have no patternPresenters.
	 */
	public NeuralNet(int [] es, Random rng) {
		init(es, rng);
	}

	/**
	 * The sqr() method is used for gradient calculations and
	 * returns the floating-point value of its argument squared.
	 */
	private final double sqr(double x) {
		return x*x;
	}
	/**
	 * Back-propagate a toplayer error upwards.  This routine updates
	 * each element of each (assumed compatible) matrix in the
	 * Eprime field of the net, using the values of the n_out fields
	 * (current output of each neuron) as the basis of the errors.  NOTE: The
	 * n_out and n_in fields must still hold the information present from their
	 * last calculation during prop() else the derivatives will have no real
	 * meaning.
	 */
	public final void back (double desired []) {
		NetLayer layer;
		NetLayer down;
		/* find the site that the error is propagated from */
		layer = data.net[data.net.length-1];

		// desired[k-1] pairs with n_out[k], because n_out[0] is the bias unit. desired needs at
		// least as many entries as the output layer has neurons.
		for (int k=1; k <= layer.lsize; k++) {
			layer.delta[k] = (desired[k-1] - layer.n_out[k])
				* layer.n_out[k] * (1.0 - layer.n_out[k]);
			// E adds up across calls until reset(). A presenter that calls back() once per pattern
			// therefore yields the error summed over all patterns.
			data.E += sqr(desired[k-1] - layer.n_out[k]);
		}

		/*
		 *   Back-propagate the error.
		 */
		for (int i = data.net.length-2; i > 0; i--) {
			layer = data.net[i];
			down = data.net[i+1];

			// j = 0 is the bias unit. Its delta is always 0 because n_out[0] is 1.0, so 1 * (1 -
			// 1) = 0. Layer 0 needs no delta, so the loop stops at i = 1.
			for (int j = 0; j <= layer.lsize; j++) {
				double tmp = 0.0;	   /* temporary accumulate field */
				for (int k = 1; k <= down.lsize; k++) {
					tmp += down.delta[k] * layer.W[j][k-1];
				}
				layer.delta[j] = layer.n_out[j]
					* (1.0 - layer.n_out[j]) * tmp;
			}
		}

		/*
		 *   Update the gradients, ie: Eprime
		 *
		 *	  Add to current E the negative of the output of an
		 *	  upper layer of neurons times the input from the
		 *	  lower layer of neurons.
		 *
		 *	  Basic rule: change_in_weights = -learning_metric_tensor *
		 *			 output_values * backpropagated_values
		 */
		for (int i = data.net.length-2; i >= 0; i--) {
			// This runs only after every delta has been computed, and W is still unchanged from
			// prop(). The -= accumulates over patterns until reset() clears Eprime.
			layer = data.net[i];
			down = data.net[i+1];

			for (int j=0; j <= layer.lsize; j++) {
				double val = layer.n_out[j];

				for (int k=1; k <= down.lsize; k++) {
					layer.Eprime[j][k-1] -= down.delta[k] * val; /* add up */
				}
			}
		}
	}

	/**
	 * bias() returns the bias input field for a particular neuron
	 * in a layer.
	 * @param layer the layer of the network to which the neuron belongs.
	 * @param neuron the neuron in that layer with the bias.
	 */
	public final double bias(int layer, int neuron) {
		if ((layer < 1) || (layer > (data.net.length-1)))
			throw new IllegalArgumentException("NeuralNet::bias() - requested layer out of range");

		if (neuron < 0 || neuron >= data.net[layer].lsize)
			throw new IllegalArgumentException("NeuralNet::bias() - requested neuron out of range");

		// The bias of a neuron on `layer` is row 0 of the weight matrix of the layer below, so
		// layer 0 has no biases and `layer` must be at least 1. `neuron` counts from 0.
		return (data.net[layer-1].W[0][neuron]);
	}

	/**
	 *  Retrieve the last recorded error from the neural net.
	 */
	public final double error() {
		return data.E;
	}

	/**
	 *  getDimensions() returns a copy of the vector from which the NeuralNet was initialized;
	 *  each element of the array
	 *  represents the number of neurons on the corresponding layer.
	 */

	public final int [] getDimensions()
	{
		int [] ds = new int [layers()];

		for (int i = 0; i < this.layers(); i++)
			ds[i] = layerSize(i);

		return ds;
	}

	/**
	 * getDimensions() returns a vector of dimensions suitable for the
	 * NeuralNet::NeuralNet() constructor specifying the structure
	 * of a NeuralNet stored in a file for which <code>br</code>
	 * returns an open-for-reading Reader.
	 */
	public static final int [] getDimensions(BufferedReader br) throws IOException {
		String s;

		// The mark is reset after each comment line, so reset() returns to the line holding the
		// layer count. The count line plus the sizes must fit in 2048 characters, or reset()
		// fails.
		br.mark(2048);

		/* skip comment lines, then find the values of the sizes. */

		while (	 ((s=br.readLine())!=null) &&
			 (s.indexOf(';') == 0))
			br.mark(2048);

		if (s == null) throw new IOException("Couldn't find NeuralNet in file");

		int numlayers = StringUtil.atoi (s);

		int [] szlist = new int[numlayers];

		for (int i=0; i < numlayers; i++) {
			while ((s = br.readLine()) != null && s.indexOf(';') == 0)
				;

			if (s == null)
				throw new IOException("Error reading NeuralNet from file");

			szlist[i] = StringUtil.atoi(s);
		}


		br.reset();
		return szlist;
	}

	/**
	 * getDimensions() returns a vector of dimensions suitable for the
	 * NeuralNet::NeuralNet() constructor specifying the structure
	 * of a NeuralNet stored in a file for which <code>dis</code>
	 * returns an open-for-reading DataInputStream.
	 */
	public static final int [] getDimensions(DataInputStream dis) throws IOException
	{
		// 128 bytes covers the count plus the sizes for up to 31 layers: 4 + 4*31 = 128.
		dis.mark(128);

		int numlayers = dis.readInt();

		int [] szlist = new int[numlayers];

		for (int i=0; i < numlayers; i++)
			szlist[i] = dis.readInt();

		dis.reset();
		return szlist;
	}

	/**
	 * getDimensions() returns a vector of dimensions suitable for the
	 * NeuralNet::NeuralNet() constructor specifying the structure
	 * of a NeuralNet stored in a file with the given filename.
	 */
	public static final int [] getDimensions(String filename) throws IOException {
		int [] szlist;

		BufferedInputStream is = IO.openStream(filename);
		try {
			is.mark(1);
			int c = is.read();

			is.reset();
			// Binary files start with writeInt(layer count), whose high byte is 0 for any count
			// below 2^24. A text file starts with ';' or a digit.
			if (c == 0) {  // file is binary
				DataInputStream dis = new DataInputStream (is);
				szlist = getDimensions(dis);
			}

			else {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				szlist = getDimensions(br);
			}
		}
		finally {
			is.close();
		}
		return szlist;
	}

	private void init(int [] es, Random rng){

		/*
		  Initialize user-adjustable parameters
		  */

		epsilon = 0.001;
		alpha = 0.9;

		// An unseeded generator gives different initial weights on each run.
		if (rng == null) {
			rng = new Random();
		}

		// Weights are drawn layer by layer, row by row. Two nets built from generators with the
		// same sequence therefore start identical.
		data = new NetData(es, rng);
	}

	/**
	 * input() returns the activation of a particular neuron
	 * of the input layer, preconditioned by a setInput() call.
	 * @param neuron The neuron in the net's input layer whose activation is desired.
	 * @see NeuralNet#setInput(int,double)
	 */
	public final double input(int neuron) {
		return data.net[0].n_out[neuron+1];
	}
	/**
	 * layerSize() returns the number of neurons on a particular layer.
	 * @param layer The layer of the network.
	 */
	public final int layerSize(int layer) {
		if ((layer < 0) || (layer > data.net.length-1))
			throw new IllegalArgumentException("NeuralNet::lsize() - requested layer out of range");

		return data.net[layer].lsize;
	}

	/**
	 *  layers() returns the number of layers in the neural net.
	 */
	public final int layers() {
		return data.net.length;
	}

	/**
	 * load() loads a NeuralNet from a file for which <code>br</code>
	 * returns an open-for-reading Reader.
	 */

	public final void load(BufferedReader br) throws IOException {
		String s;

		int numlayers;
		int [] szlist = null;

		// skip comment lines
		while (	 ((s=br.readLine())!=null) &&
			 (s.indexOf(';') == 0))
		  ;

		if (s == null) throw new IOException("Couldn't find NeuralNet in file");

		numlayers = StringUtil.atoi (s);
		// With no net yet, the saved sizes build a new one. Otherwise the file must match the
		// existing shape and its weights are loaded in place.
		if ((data == null) || (data.net.length == 0)) {
			szlist = new int[numlayers];
		}
		else { // Make sure the sizes of the saved net match the net we're going to load in

			if (numlayers != data.net.length)
				throw new IOException("Number of layers in saved net is incorrect.");
		}

		for (int i=0; i < numlayers; i++) {
			while ((s = br.readLine()) != null && s.indexOf(';') == 0)
				;

			if (s == null)
				throw new IOException("Error reading NeuralNet from file");

			int tmp = StringUtil.atoi (s);

			if ((data == null) || (data.net.length == 0))
				szlist[i] = tmp;
			else {
				if (tmp != data.net[i].lsize)
					throw new IOException("One of the layer sizes in saved net is incorrect.");
			}
		}

		if ((data == null) || (data.net.length == 0)) {
			// init() also resets epsilon and alpha to their defaults. Its random weights are then
			// all overwritten by the file.
			init(szlist, null);
		}

		/*
		 *   Place the loaded values into the weight (W) fields.
		 */
		for (int i=0; i < data.net.length-1; i++) {
			// Weights are read in the order save() writes them: for each layer, row 0 (the biases)
			// first, then one row per neuron, with one value per neuron above.
			for (int j=0; j <= data.net[i].lsize; j++) {
				for (int k=0; k < data.net[i+1].lsize; k++) {
					while ((s=br.readLine()) != null &&
						   s.indexOf(';') == 0)
						;

					if (s == null)
						throw new IOException("Error reading NeuralNet from file");

					data.net[i].W[j][k] = StringUtil.atod(s);
				}
			}
		}
	}

	/**
	 * load() loads a NeuralNet from a file for which <code>dis</code>
	 * returns an open-for-reading binary DataInputStream.
	 */

	public final void load(DataInputStream dis) throws IOException {
		int numlayers;
		int [] szlist = null;

		numlayers = dis.readInt();
		if ((data == null) || (data.net.length == 0)) {
			szlist = new int[numlayers];
		}

		else {  // Make sure the sizes of the saved net match the net we're going to load in
			if (numlayers != data.net.length)
				throw new IOException(
					"Number of layers in saved net is incorrect.");
		}

		for (int i=0; i < numlayers; i++) {

			int tmp = dis.readInt();

			if ((data == null) || (data.net.length == 0))
				szlist[i] = tmp;

			else if (tmp != data.net[i].lsize) {
				throw new IOException("One of the layer sizes in saved net is incorrect.");
			}
		}

		if ((data == null) || (data.net.length == 0)) {
			init(szlist, null);
		}

		/*
		 *   Place the loaded values into the weight (W) fields.
		 */

		for (int i=0; i < data.net.length-1; i++) {
			for (int j=0; j <= data.net[i].lsize; j++) {
				for (int k=0; k < data.net[i+1].lsize; k++) {
					// This uses the same order as saveBinary(). A short file ends in an
					// EOFException from readDouble().
					data.net[i].W[j][k] = dis.readDouble();
				}
			}
		}
	}

	/**
	 * load() loads a NeuralNet, saved in binary or ascii, from the file
	 * with the given filename.
	 */
	public final void load(String filename) throws IOException {
		BufferedInputStream is = IO.openStream(filename);
		try {
			is.mark(1);
			int c = is.read();

			is.reset();
			if (c == 0) {  // file is binary
				DataInputStream dis = new DataInputStream (is);

				load(dis);
			}

			else {
				BufferedReader br = new BufferedReader(
					new InputStreamReader(is));

				load(br);
			}
		}
		finally {
			is.close();
		}
	}

	/**
	 * output() returns the activation of a particular neuron
	 * of the output layer, typically resulting from a prop() call.
	 */

	public final double output(int neuron) {
		return data.net[data.net.length-1].n_out[neuron+1];
	}

	/**
	 * Propagate the input of the net forward through all layers. Take
	 * the values in the n_out field for each layer and propagate this
	 * activity forward to the next-higher layer of the net,
	 * calculating the n_in field
	 * of each higher-layer neuron, and then the
	 * output of each higher-level neuron [f(n_in(l+1))].
	 */

	public final void prop() {
		NetLayer layer;
		NetLayer down;

		for (int i = 1; i < data.net.length; i++) {
			layer = data.net[i];
			down = data.net[i-1];
			// k starts at 1, so n_out[0], the bias unit, is never overwritten. n_in is indexed
			// from 0, which is why k-1 is used.
			for (int k = 1; k <= layer.lsize; k++) {
				double net = 0;

				for (int j = 0; j <= down.lsize; j++)
					net += down.n_out[j] * down.W[j][k-1];
				layer.n_in[k-1] = net;
				// Logistic sigmoid; each output lies strictly between 0 and 1.
				layer.n_out[k] = 1.0 / (1.0 + Math.exp(-net));
			}
		}
	}

	/**
	 *  Reset the error and gradient fields of the network.
	 */
	private void reset() {
		NetLayer layer;
		NetLayer up;

		// Only E and Eprime are cleared. dW, p, r and s survive, because the training loops carry
		// them between passes.
		data.E = 0;
		for (int i=0; i < data.net.length-1; i++) {
			layer = data.net[i];
			up = data.net[i+1];

			for (int j=0; j <= layer.lsize; j++) {
				for (int k=1; k <= up.lsize; k++)
					layer.Eprime[j][k-1] = 0;
			}
		}
	}

	/**
	 * save() saves a NeuralNet in ascii on the file
	 * corresponding to the given
	 * PrintfStream.
	 */
	public final void save(PrintfStream pfs) throws IOException {
		// A line starting with ';' is skipped by load(), so this header does not disturb reading.
		pfs.printf ("; Saved network weights:  first several ints are net size.\n");
		pfs.printf ("%d\n", data.net.length);
		for (int i=0; i<data.net.length; i++)
			pfs.printf ("%d\n", data.net[i].lsize);

		for (int i=0; i<data.net.length-1; i++) {
			for (int j=0; j <= data.net[i].lsize; j++) {
				for (int k=0; k < data.net[i+1].lsize; k++) {
					pfs.printf ("%f\n",
									data.net[i].W[j][k]);
				}
			}
		}
	}

	/**
	 * save() saves a NeuralNet in ascii on the file
	 * with the given filename.
	 */
	public final void save(String filename) throws IOException {
		PrintfStream pfs = new PrintfStream(filename);
		save(pfs);
		pfs.close();
	}

	/**
	 * saveBinary() saves a NeuralNet in binary on the file
	 * corresponding to the given
	 * DataOutputStream.
	 */

	public final void saveBinary(DataOutputStream dos) throws IOException {
		dos.writeInt (data.net.length);

		for (int i=0; i<data.net.length; i++)
			dos.writeInt(data.net[i].lsize);

		for (int i=0; i<data.net.length-1; i++) {
			for (int j=0; j <= data.net[i].lsize; j++) {
				for (int k=0; k < data.net[i+1].lsize; k++) {
					dos.writeDouble(data.net[i].W[j][k]);
				}
			}
		}
	}

	/**
	 * saveBinary() saves a NeuralNet in binary on the file with the given filename.
	 */

	public final void saveBinary(String filename) throws IOException {
		DataOutputStream dos =
			new DataOutputStream(new BufferedOutputStream(new FileOutputStream (filename)));

		saveBinary(dos);
		dos.close();
	}

	/**
	 * Train the NeuralNet using Scaled Conjugate Gradient.
	 * On each iteration call patternPresenter and update weights
	 * using the SCG update rule until
	 * <UL>
	 * <LI>no component of the negative gradient is more than 0.0001 in magnitude, or
	 * <LI>we've done <code>upper</code> iterations, or
	 * <LI>network error is less than <code>max_error</code>, or
	 * <LI>the error has improved by less than <code>low_error</code> times the error
	 * 	over the last five successful steps.
	 * </UL>
	 * @param upper max number of iterations to do, or 0 for no limit
	 * @param pf A Printf on which to print the error after each successful step.
	 *   Otherwise, null.
	 * @return the number of iterations done
	 * @see NeuralNet#patternPresenter
	 * @see NeuralNet#NeuralNet(int [], java.util.Random)
	 * @see NeuralNet#NeuralNet(int [])
	 * @see NeuralNet#back
	 * @see NeuralNet#prop
	 * @see NeuralNet#Trainable
	 */

	public final int scg(int upper, Printf pf) {
		int kount=5;	 // for counting iterations between error checks

		double E_old, E_old2, E_oldest=0, p_squared, delta, alfa, beta;
		double lambda, lambda_bar, E_try, Delta;
		double mu;
		boolean restartflag=true;
		int i, j;
		NetLayer layerj;
		NetLayer layerjp1;

		double sigma = 0.000001, sigma_diff = 0.00000001;
		lambda_bar = 0; i=0; delta=0;

		beta=0.0; lambda=sigma_diff;

		// Without a presenter nothing is evaluated, and the weights are left untouched.
		if (patternPresenter == null) return 0;

		reset();
		patternPresenter.presentPatterns(this);
		if (pf != null) {
			try { pf.printf("  E is %f.\n", data.E); }
			catch (IOException e) {}
		}

		// E_old must hold the error at the current weights, because Delta is measured against it.
		E_oldest = E_old = data.E;

		/* Initialize p and r as the negatives of the gradients */
		for (j=0; j < data.net.length-1; j++) {
			layerj = data.net[j];
			layerjp1 = data.net[j+1];
			for (int k=0; k <= layerj.lsize; k++) {
				for (int l=1; l <= layerjp1.lsize; l++) {
					// Both p and r start as -Eprime. Eprime is half the derivative of E, because
					// back() accumulates -delta*x while E sums squared errors with no 1/2 factor.
					layerj.p[k][l-1] =
					layerj.r[k][l-1] =
					   -1*layerj.Eprime[k][l-1];
				}
			}
		}

		boolean done = false;
		while (!done) {
			p_squared=0;
			for (j=0; j < data.net.length-1; j++) {
				layerj = data.net[j];
				layerjp1 = data.net[j+1];
				for (int k=0; k <= layerj.lsize; k++) {
					for (int l=1; l <= layerjp1.lsize; l++) {
						p_squared += sqr(layerj.p[k][l-1]);  /* for calculation below: */
					}
				}
			}

			if(restartflag)	 /* Phase 1: get new slope along direction p */
			{
				// This scales the probe step so that its length is exactly sigma. For example, if
				// p_squared = 4, alfa = 1e-6 / 2 = 5e-7, and the step alfa*p has length 1e-6.
				alfa = sigma / Math.sqrt(p_squared);

				/* Calculate sigma E''p */
				for (j=0; j < data.net.length-1; j++) {
					layerj = data.net[j];
					layerjp1 = data.net[j+1];

					for (int k=0; k <= layerj.lsize; k++) {
						for (int l=1; l <= layerjp1.lsize; l++) {
							// Copy the gradient at the unperturbed weights before the next pass
							// overwrites Eprime.
							layerj.s[k][l-1] = -1*layerj.Eprime[k][l-1];
							layerj.W[k][l-1] = layerj.W[k][l-1]
									+ (alfa * layerj.p[k][l-1]);
						}
					}
				}

				// E and Eprime must be cleared, because back() only adds to them. Without this,
				// the perturbed gradient would be summed onto the old one.
				reset();
				patternPresenter.presentPatterns(this);

				for (j=0; j < data.net.length-1; j++) {
					layerj = data.net[j];
					layerjp1 = data.net[j+1];
					for (int k=0; k <= layerj.lsize; k++) {
						for (int l=1; l <= layerjp1.lsize; l++) {
							layerj.W[k][l-1] = layerj.W[k][l-1]
									 - (alfa * layerj.p[k][l-1]);
							layerj.s[k][l-1] = layerj.s[k][l-1]
								  + layerj.Eprime[k][l-1];
							// The weights were restored just above, so s now holds (Eprime(w +
							// alfa*p) - Eprime(w)) / alfa. This is a finite-difference estimate of
							// how the gradient changes along p, taken from two full passes over
							// the patterns.
							layerj.s[k][l-1] = layerj.s[k][l-1] / alfa;
						}
					}
				}

				/* Calculate delta = p_T * s */
				delta = 0;
				for (j=0; j < data.net.length-1; j++) {
					layerj = data.net[j];
					layerjp1 = data.net[j+1];
					for (int k=0; k <= layerj.lsize; k++) {
						for (int l=1; l <= layerjp1.lsize; l++) {
							delta += layerj.p[k][l-1] * layerj.s[k][l-1];
						}
					}
				}
			}

			// After a successful step lambda_bar is 0, so this adds lambda*p_squared. After a
			// failed step lambda_bar equals the old lambda, so only the rise in lambda from the
			// last pass is added to the reused delta.
			delta = delta + ((lambda - lambda_bar) * p_squared);

			// A non-positive delta means the curvature along p is not positive. lambda is raised
			// until the scaled value is positive. The new delta works out to lambda*p_squared -
			// delta_old, which is greater than 0.
			if (delta <= 0.000) {
				lambda_bar = 2 * (lambda - (delta/p_squared));
				delta = -1 * delta + (lambda * p_squared);
				lambda = lambda_bar;
			}

			/* Calculate mu = p_t * r */
			mu = 0;
			for (j=0; j < data.net.length-1; j++) {
				layerj = data.net[j];
				layerjp1 = data.net[j+1];
				for (int k=0; k <= layerj.lsize; k++) {
					for (int l=1; l <= layerjp1.lsize; l++) {
						mu += layerj.p[k][l-1] * layerj.r[k][l-1];
					}
				}
			}

			/* Calculate alpha = mu / delta */
			alfa = mu /delta;

			/* Now with alfa, modify the net weights accordingly. */
			for (j=0; j < data.net.length-1; j++) {
				layerj = data.net[j];
				layerjp1 = data.net[j+1];

				for (int k=0; k <= layerj.lsize; k++) {
					for (int l=1; l <= layerjp1.lsize; l++) {
						layerj.W[k][l-1] = layerj.W[k][l-1]
								+ (alfa * layerj.p[k][l-1]);
					}
				}
			}

			/*
			 * Test proposed scaling of step size to improve error.
			 */
			reset();
			patternPresenter.presentPatterns(this);
			// Delta compares the actual drop in error with the drop the quadratic model predicts.
			// It is positive only when E fell, and it decides whether the step is kept.
			Delta = 2 * delta * (E_old - data.E) / sqr(mu);

			if (Delta > 0) {
				if (pf != null) {
					try {
						pf.printf("  E is %f.\n", data.E);
					}
					catch (IOException e) {
					}
				}
				if (low_error != 0) {
					if (--kount == 0) {
						kount = 5;
						// Example: with low_error = 0.01, E_oldest = 1.0 and E = 0.995, the gain
						// of 0.005 is below 0.00995, so training stops. This check runs once every
						// five successful steps.
						if (E_oldest - data.E < low_error * data.E)
							done = true;
						E_oldest = data.E;
					}
				}

				if ((max_error != 0) && (data.E < max_error))
					done = true;

				E_old = data.E;

				/* Calculate beta from the new gradient. */
				E_old2 = 0.0;	 /* Current squared norm of E'	 */
				E_try = 0.0;	 /* E' times the old r */
				for (j=0; j < data.net.length-1; j++) {
					layerj = data.net[j];
					layerjp1 = data.net[j+1];
					for (int k=0; k <= layerj.lsize; k++) {
						for (int l=1; l <= layerjp1.lsize; l++) {
						   E_old2 += sqr(layerj.Eprime[k][l-1]);
						   // Eprime is now the new gradient and r is still the old negative
						   // gradient, so E_try = -(r_new . r_old). The beta computed next is
						   // therefore (|r_new|^2 - r_new . r_old) / mu.
						   E_try += layerj.Eprime[k][l-1] * layerj.r[k][l-1];
						}
					}
				}

				/* calculate beta = (E_old2 + E_try)/mu */

				beta = (E_old2 + E_try)/mu;

				/* Calculate new r and p; restart p every 1000 iterations */
				for (j=0; j < data.net.length-1; j++) {
					layerj = data.net[j];
					layerjp1 = data.net[j+1];
					for (int k=0; k <= layerj.lsize; k++) {
						for (int l=1; l <= layerjp1.lsize; l++) {
							layerj.r[k][l-1] = -1*layerj.Eprime[k][l-1];
							// i also counts rejected steps, so p falls back to plain steepest
							// descent only on a successful step taken when i is a multiple of
							// 1000. This includes the very first one, at i = 0.
							if (i % 1000 == 0)
								layerj.p[k][l-1] = layerj.r[k][l-1];
							else
								layerj.p[k][l-1] =
									layerj.r[k][l-1]
									+ (beta * layerj.p[k][l-1]);
						}
					}
				}

				// The floor of 1e-100 keeps repeated quartering from driving lambda to zero.
				if ((Delta >= 0.75) && (lambda > 1e-100)) {
					lambda = lambda/4;
				}

				lambda_bar = 0;
				restartflag = true;
			}
			else {	// Else, if Delta wasn't positive, we give up on
					// the new steps and procede at the old posistion.
				lambda_bar = lambda;
				// Skipping phase 1 next time reuses the same delta and p. Only lambda changes, so
				// the next trial is a shorter step along the same direction.
				restartflag = false;

				for (j=0; j < data.net.length-1; j++) {
					layerj = data.net[j];
					layerjp1 = data.net[j+1];

					for (int k=0; k <= layerj.lsize; k++) {
						for (int l=1; l <= layerjp1.lsize; l++) {
							// Undo the trial step exactly; alfa and p are unchanged since it was
							// applied.
							layerj.W[k][l-1] = layerj.W[k][l-1]
									- (alfa * layerj.p[k][l-1]);
						}
					}
				}

				// Recompute E and Eprime at the restored weights so E_old and the gradient match
				// the current position.
				reset();
				patternPresenter.presentPatterns(this);
			}

			/* When Delta < 0.25, lets increase lambda. */
			if (Delta < 0.25) {
				// This also runs after a rejected step, where Delta <= 0, so every failure raises
				// lambda.
				lambda += delta * (1-Delta) / p_squared;
			}

			i++;
			// A negative upper is never reached, so it acts like 0 (no limit).
			if (upper != 0 && i == upper) done = true;

			/* Stop once no component of the negative gradient is large. */
			if (!done) {
				// r is only refreshed on successful steps, so a run of failures cannot end the
				// loop here.
				done = true;
				for (j=0; j < data.net.length-1; j++) {
					layerj = data.net[j];
					layerjp1 = data.net[j+1];
					for (int k=0; k <= layerj.lsize; k++) {
						for (int l=1; l <= layerjp1.lsize; l++) {
							if (Math.abs(layerj.r[k][l-1]) > 0.0001)
								done = false;
						}
					}
				}
			}
		}
		return (i);
	}

	/**
	 * Train the NeuralNet using steepest descent with momentum.
	 * On each iteration call patternPresenter and update weights
	 * using the S.D. update rule, undoing updates that increase the error, until
	 * <UL>
	 * <LI>we've done <code>iterations</code> iterations, or
	 * <LI>network error is less than <code>max_error</code>, or
	 * <LI>the error has improved by less than <code>low_error</code> times the error
	 * 	over the last five iterations.
	 * </UL>
	 * @param iterations max number of iterations to do
	 * @param pf A Printf if you want the error printed on it after each iteration
	 * @return the iteration count
	 * @see NeuralNet#patternPresenter
	 * @see NeuralNet#NeuralNet(int [], java.util.Random)
	 * @see NeuralNet#NeuralNet(int [])
	 * @see NeuralNet#update_sd
	 * @see NeuralNet#unupdate_sd
	 * @see NeuralNet#back
	 * @see NeuralNet#prop
	 * @see NeuralNet#Trainable
	 */

	public final int sd(int iterations, Printf pf) {
		// The large start value keeps the first five-iteration check from stopping training.
		double E_oldest=10000000;
		int kount=5;
		boolean done = false;

		if (patternPresenter == null) return 0;
		int iters=0;
		reset();
		patternPresenter.presentPatterns(this);
		do {
			double Eold = data.E;
			update_sd();
			reset();
			patternPresenter.presentPatterns(this);
			// A step that raises the error is undone, and the patterns are presented again. This
			// leaves E and Eprime describing the restored weights.
			if (data.E > Eold) {
				unupdate_sd();
				reset();
				patternPresenter.presentPatterns(this);
			}

			if (pf != null) {
				try {
					pf.printf("  E is %f.\n", data.E);
				}
				catch (IOException e) {
				}
			}
			if (low_error != 0) {
				if (--kount == 0)
				{
					kount = 5;
					if (E_oldest - data.E < low_error * data.E)
						done = true;
					E_oldest = data.E;
				}
			}

			if ((max_error != 0) && (data.E < max_error))
				done = true;

			// The loop ends on an exact match, so an iterations value of 0 or less places no
			// limit.
			iters++;
		} while ((iters != iterations) && (!done));

		return (iters);
	}

	/**
	 * setBias() sets the bias field for a particular neuron in
	 * the given layer of the net.
	 * @param layer The layer on which the neuron resides.
	 * @param neuron The neuron to have its bias set.
	 * @param weight The new bias strength.
	 */
	public final void setBias(int layer, int neuron, double weight) {
		if ((layer < 1) || (layer > (data.net.length-1)))
			throw new IllegalArgumentException("NeuralNet::setBias() - requested layer out of range");

		if (neuron < 0 || neuron >= data.net[layer].lsize)
			throw new IllegalArgumentException("NeuralNet::setBias() - requested neuron out of range");
		data.net[layer-1].W[0][neuron] = weight;
	}

	/**
	 * setInput() sets the value of a particular
	 * neuron of the NeuralNet's input layer.
	 * To apply the input to the net thus set up, call prop().
	 * @see NeuralNet#prop()
	 * @param neuron The neuron in the net's input layer whose strength is to be set.
	 * @param input The input to the neuron.
	 */
	public final void setInput(int neuron, double input) {
		// The +1 skips the bias unit. No range check is made here.
		data.net[0].n_out[neuron+1] = input;
	}


	/**
	 * setOutput() sets the output field for a particular neuron in
	 * the net's output layer.
	 */
	public final void setOutput(int neuron, double output) {
		// The next prop() overwrites this value.
		data.net[data.net.length-1].n_out[neuron+1] = output;
	}

	/**
	 * Assigns a pattern presenter to the NeuralNet.
	 * @see NeuralNet
	 * @see NeuralNet.Trainable
	 */

	public final void setPatternPresenter(Trainable pp) {
		patternPresenter = pp;
	}

	/**
	 * setWeight() sets a weight for a particular
	 * connection in the network
	 * @param layer The lower of the two layers joined by the connection.
	 * @param n_from The index of the neuron on the lower of the two layers which contains the active link.
	 * @param n_to The index of the neuron on the upper of the two layers which contains the active link.
	 * @param weight The weight of the connection.
	 */
	public final void setWeight(int layer, int n_from, int n_to, double weight) {
		if ((layer < 0) || (layer > (data.net.length-2)))
			throw new IllegalArgumentException("NeuralNet::setWeight() - requested layer out of range");

		if (n_from < 0 || n_from >= data.net[layer].lsize)
			throw new IllegalArgumentException("NeuralNet::setWeight() - requested n_from out of range");

		if (n_to < 0 || n_to >= data.net[layer+1].lsize)
			throw new IllegalArgumentException("NeuralNet::setWeight() - requested n_to out of range");

		// The +1 skips bias row 0, so biases are reachable only through setBias() and bias().
		data.net[layer].W[n_from+1][n_to] = weight;
	}

	// Propagate a toplayer error upwards.  This routine updates
	// each element of each (assumed compatible) matrix in the
	// E (Eprime) field of the net, using the values of the n_out fields
	// (current output of each neuron) as the basis of the errors.	NOTE: The
	// n_out and n_in fields must still hold the information present from their
	// last calculation during prop() else the derivatives will have no real
	// meaning.  For the input layer only the bias and the inputs listed in
	// link_array are updated.

	public final void sparseBack (double desired [], int [] link_array,
		int link_count)
	{
		NetLayer layer;
		NetLayer down;
		double tmp;

		// find the site that the error is propagated from

		layer = data.net[data.net.length-1];

		for (int k=1; k <= layer.lsize; k++) {
			layer.delta[k] = (desired[k-1] - layer.n_out[k])
				* layer.n_out[k] * (1.0 - layer.n_out[k]);
			data.E += sqr(desired[k-1] - layer.n_out[k]);
		}

		// Back-propagate the error.

		for (int i = data.net.length-2; i > 0; i--) {
			layer = data.net[i];
			down = data.net[i+1];

			for (int j = 0; j <= layer.lsize; j++) {
				tmp = 0.0;

				for (int k = 1; k <= down.lsize; k++)
					tmp += down.delta[k] * layer.W[j][k-1];

				layer.delta[j] = layer.n_out[j]
					* (1.0 - layer.n_out[j]) * tmp;
			}
		}

		// Update the gradients, ie: Eprime
		//	  Add to current E the negative of the output of an
		//	  upper layer of neurons times the input from the
		//	  lower layer of neurons.
		//	  Basic rule: change_in_weights = -learning_metric_tensor *
		//			 output_values * backpropagated_values

		for (int i = data.net.length-2; i > 0; i--) {
			layer = data.net[i];
			down = data.net[i+1];


			for (int j=0; j <= layer.lsize; j++) {
				double val = layer.n_out[j]; // net output is non-boolean.

				for (int k=1; k <= down.lsize; k++)
					layer.Eprime[j][k-1] -= down.delta[k] * val; // add up
			}
		}

		// The input layer is handled apart from the others. The bias row always gets -delta, since
		// n_out[0] is 1. Rows of unlisted inputs are left untouched, which matches a zero input.
		int i = 0;

		layer = data.net[i];
		down = data.net[i+1];


		for (int k=1; k <= down.lsize; k++)
			layer.Eprime[0][k-1] -= down.delta[k];

		for (int k = 0; k < link_count; k++) {
			double val = layer.n_out[link_array[k]+1];
				//net output is non-boolean.

			for (int k2=1; k2 <= down.lsize; k2++)
				layer.Eprime[link_array[k]+1][k2-1] -= down.delta[k2] *
					val; // add up
		}
	}


	// Like sparseBack(), but the listed inputs are taken to be 1.0.
	public final void sparseBoolBack(double desired[], int [] si, int ss)
	{
		NetLayer layer;
		NetLayer down;
		double tmp;

		// find the site that the error is propagated from

		layer = data.net[data.net.length-1];

		for (int k=1; k <= layer.lsize; k++) {
			double diff = desired[k-1] - layer.n_out[k];
			layer.delta[k] = diff * layer.n_out[k]
				* (1.0 - layer.n_out[k]);
			data.E += diff*diff;
			}

		// Back-propagate the error.

		for (int i = data.net.length-2; i > 0; i--) {
			layer = data.net[i];
			down = data.net[i+1];

			for (int j = 0; j <= layer.lsize; j++) {
				tmp = 0.0;
				for (int k = 1; k <= down.lsize; k++)
					tmp += down.delta[k] * layer.W[j][k-1];

				layer.delta[j] = layer.n_out[j]
					* (1.0 - layer.n_out[j]) * tmp;
			}
		}

		// Update the gradients, ie: Eprime
		//	  Add to current E the negative of the output of an
		//	  upper layer of neurons times the input from the
		//	  lower layer of neurons.
		//	  Basic rule: change_in_weights = -learning_metric_tensor *
		//			 output_values * backpropagated_values

		for (int i = data.net.length-2; i > 0; i--) {
			layer = data.net[i];
			down = data.net[i+1];

			for (int j=0; j <= layer.lsize; j++) {
				double val = layer.n_out[j];
				// net output is non-boolean.

				for (int k=1; k <= down.lsize; k++) {
					layer.Eprime[j][k-1] -= down.delta[k] * val; // add up
				}
			}
		}


		int i = 0;
		layer = data.net[i];
		down = data.net[i+1];

		for (int k=1; k <= down.lsize; k++)
			layer.Eprime[0][k-1] -= down.delta[k];

		// The listed inputs are taken as 1.0, so only -delta is added. The hidden-layer gradients
		// above still read n_out, so the last forward pass must have used the same inputs, for
		// example through sparseBoolProp().
		for (int k = 0; k < ss; k++) {
			for (int k2=1; k2 <= down.lsize; k2++) {
				layer.Eprime[si[k]+1][k2-1] -= down.delta[k2];
			}
		}
	}

	// Propagate forward when only the listed inputs are active, each taken to be 1.0.
	public final void sparseBoolProp(int [] si, int ss)
	{
		double net;

		for (int i = 1; i < data.net.length; i++) {
			NetLayer layer = data.net[i];
			NetLayer down = data.net[i-1];

			for (int k = 1; k <= layer.lsize; k++) {
				if (i == 1) {
					// Each listed input counts as 1.0, so its whole weight row is added. The input
					// layer's n_out is neither read nor written here. A duplicated index is added
					// twice.
					net = down.W[0][k-1];
					for (int j = 0; j < ss; j++) {
						net += down.W[si[j]+1][k-1];
					}
				}
				else {
					net = 0;
					for (int j = 0; j <= down.lsize; j++)
						net += down.n_out[j] * down.W[j][k-1];
				}

				layer.n_in[k-1] = net;
				layer.n_out[k] = 1.0 / (1.0 + Math.exp(-net));
			}
		}
	}

	// Propagate forward after an input change: the inputs in link_array1 are
	// added to and those in link_array2 removed from the first layer's net input.
	public final void sparseDeltaProp(int [] link_array1,
		int link_count1, int [] link_array2, int link_count2)
	{
		double net;
		NetLayer layer, down;


		for (int i = 1; i < data.net.length; i++) {
			layer = data.net[i];
			down = data.net[i-1];

			for (int k = 1; k <= layer.lsize; k++) {
				if (i == 1) {
					net = 0.0;

					for (int j = 0; j < link_count1; j++) {
						net += down.n_out[link_array1[j]+1] *
							down.W[link_array1[j]+1][k-1];
					}

					for (int j = 0; j < link_count2; j++) {
						net -= down.n_out[link_array2[j]+1] *
							down.W[link_array2[j]+1][k-1];
					}

					// This relies on n_in of layer 1 still holding the previous net input, which
					// is shifted rather than rebuilt. Each term uses the input's current n_out. So
					// a removed input must still hold the value it contributed, and an added input
					// must already hold its new value.
					layer.n_in[k-1] += net;
				}
				else
				{
					net = 0;

					for (int j = 0; j <= down.lsize; j++)
						net += down.n_out[j] * down.W[j][k-1];

					layer.n_in[k-1] = net;
				}

				// new output from neuron
				layer.n_out[k] = 1.0 / (1.0 + Math.exp(-layer.n_in[k-1]));
			}
		}
	}

	/**
	 * sparseProp() propagates forward when only the inputs listed in
	 * <code>link_array</code> are nonzero.
	 */

	public final void sparseProp(int [] link_array, int link_count) {
		double net;

		for (int i = 1; i < data.net.length; i++) {
			NetLayer layer = data.net[i];
			NetLayer down = data.net[i-1];

			for (int k = 1; k <= layer.lsize; k++) {
				if (i == 1) {
					// Start from the bias row. Inputs not listed count as zero, whatever their
					// n_out holds.
					net = down.W[0][k-1];

					for (int j = 0; j < link_count; j++) {
						net += down.n_out[link_array[j]+1] *
							down.W[link_array[j]+1][k-1];
					}
				}
				else {
					net = 0;

					for (int j = 0; j <= down.lsize; j++)
						net += down.n_out[j] * down.W[j][k-1];
				}

				layer.n_in[k-1] = net;
				// net output is non-boolean.
				layer.n_out[k] = 1.0 / (1.0 + Math.exp(-net));
			}
		}
	}

	private void unupdate_sd() {
		for (int i=0; i < data.net.length-1; i++) {
		   NetLayer layer = data.net[i];
		   NetLayer up = data.net[i+1];

		   for (int j=0; j <= layer.lsize; j++)
			for (int k=1; k <= up.lsize; k++) {
			   layer.W[j][k-1] -= layer.dW[j][k-1];
			   // Zeroing dW keeps the rejected step from feeding momentum into the next update.
			   layer.dW[j][k-1] = 0;
		   }
		}
	}
	private void update_sd() {
		for (int i=0; i < data.net.length-1; i++) {
		   NetLayer layer = data.net[i];
		   NetLayer up = data.net[i+1];

		   for (int j=0; j <= layer.lsize; j++) {
			for (int k=1; k <= up.lsize; k++) {
			   // Momentum step: the new change is -epsilon * Eprime plus alpha times the previous
			   // change.
			   layer.dW[j][k-1] = - 1 * epsilon * layer.Eprime[j][k-1]
					    + alpha * layer.dW[j][k-1];
			   layer.W[j][k-1] += layer.dW[j][k-1];
			}
		   }
		}
	}

	/**
	 * weight() returns a weight for a particular
	 * connection in the network.
	 * @param layer The lower of the two layers joined by the connection.
	 * @param n_from The index of the neuron on the lower of the two layers which contains the active link.
	 * @param n_to The index of the neuron on the upper of the two layers which contains the active link.
	 */

	public final double weight(int layer, int n_from, int n_to) {
		if ((layer < 0) || (layer > (data.net.length-2)))
			throw new IllegalArgumentException("NeuralNet::weight() - requested layer out of range");
		if (n_from < 0 || n_from >= data.net[layer].lsize)
			throw new IllegalArgumentException("NeuralNet::weight() - requested n_from out of range");
		if (n_to < 0 || n_to >= data.net[layer+1].lsize)
			throw new IllegalArgumentException("NeuralNet::weight() - requested n_to out of range");

		return data.net[layer].W[n_from+1][n_to];
	}


	/**
	 * The NetLayer class defines data structures and
	 * methods for a single
	 * layer (context:  the NeuralNet class) of the neural network.
	 */
	private class NetLayer {
		int lsize;
		double n_in[];
		double n_out[];
		double W[][];
		double Eprime[][];
		double p[][], r[][], s[][];
		double[] delta;
		double dW[][];

		NetLayer(int size, int nsize, Random rng) {
			init(size, nsize, rng);
		}

		void init(int size, int nsize, Random rng) {
			lsize   = size;
			n_in    = new double [lsize];
			n_out   = new double [lsize+1];
			delta   = new double [lsize+1];

			// The top layer has no layer above, so its W, Eprime, dW, p, r and s stay null. Every
			// loop over weights stops one layer short of it.
			if (nsize == 0) W = null;
			else {
				W       = new double [lsize+1][nsize];
				Eprime  = new double [lsize+1][nsize];
				dW      = new double [lsize+1][nsize];

				r	= new double [lsize+1][nsize];
				p	= new double [lsize+1][nsize];
				s	= new double [lsize+1][nsize];
			}
			// This is the bias unit that every row 0 of W multiplies.
			n_out[0] = 1.0;
			if (nsize == 0) return;

			// initialise weightings, including biases, with small random values
			for (int j=0; j<lsize+1; j++)
				for (int k=0; k<nsize; k++) {
					W[j][k] = smallrandom(rng);
				}
		}

		/**
		  Calculate a small random number between
		  -0.1 and 0.1.
		  */
		double smallrandom(Random rng) {
			// nextDouble() is in [0, 1), so the result is in [-0.1, 0.1). For example, 0.75 gives
			// 0.15 - 0.1 = 0.05.
			double d = rng.nextDouble();

			// d is random number from 0.0 to 1.0.

			d = (d/5.0) - 0.1;

			return d;
		}
	}
	/**
	 * The NetData class stores the information needed by the various
	 * algorithms that train neural networks, in terms of NetLayers.
	 */

	private class NetData {
		/**
		 * Each layer except the top one holds the weights to the layer above it.
		 */
		NetLayer net[];

		double E; // global error accumulator

		NetData(int es[], Random rng) {
			init(es, rng);
		}

		/**
		 * Each layer must have at least one neuron. An empty array yields a net with no layers,
		 * which load() treats as having no net at all.
		 */
		void init(int es[], Random rng) {
			for (int i=0; i< es.length; i++)
				if (es[i] < 1)
				throw new IllegalArgumentException("Layer size less than one unit");

			net = new NetLayer[es.length];
			for (int i=0; i < net.length; i++) {
				if (i==net.length-1) {
					net[i] = new NetLayer(es[i], 0, rng);
				}
				else
				{
					net[i] = new NetLayer(es[i], es[i+1], rng);
				}
			}
		}
	}
}
