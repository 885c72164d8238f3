package brilato.fpr;

import java.util.Arrays;
import java.util.Random;

/**
 * Additive reciprocal fuzzy preference relation over n alternatives: value (i, j) in 0..1 is how
 * much alternative i is preferred over j, 0.5 is indifference, and (j, i) is always 1 - (i, j).
 */
public class FPR {
	/**
	 * The indifference value.
	 */
	private static final double INDIFFERENCE_VALUE = 0.5;

	/**
	 * Values are shown rounded to this many hundredths so that they fit a grid cell.
	 */
	private static final double DISPLAY_SCALE = 100.0;

	/**
	 * The random generator used by randomFPR.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * The relation values.
	 */
	private final double[][] values;

	/**
	 * Constructs a FPR over the given number of alternatives.
	 * @param size the number of alternatives.
	 */
	public FPR(int size) {
		values = new double[size][size];
	}

	/**
	 * Sets every pair to the indifference value.
	 */
	public void initialize() {
		for (double[] row : values) {
			Arrays.fill(row, INDIFFERENCE_VALUE);
		}
	}

	/**
	 * Sets the value (i, j) and its reciprocal (j, i) = 1 - value.
	 * @param i the preferred alternative.
	 * @param j the other alternative.
	 * @param value the preference degree, from 0 to 1.
	 */
	public void setValueSymmetrically(int i, int j, double value) {
		values[i][j] = value;
		values[j][i] = 1 - value;
	}

	/**
	 * Returns the value (i, j) rounded to two decimals.
	 * @param i the preferred alternative.
	 * @param j the other alternative.
	 * @return the value.
	 */
	public Double getValue(int i, int j) {
		return Math.round(values[i][j] * DISPLAY_SCALE) / DISPLAY_SCALE;
	}

	/**
	 * Returns a reciprocal FPR with random values, in hundredths, above the diagonal.
	 * @param size the number of alternatives.
	 * @return the random FPR.
	 */
	public static FPR randomFPR(int size) {
		FPR fpr = new FPR(size);
		fpr.initialize();
		for (int i = 0; i < size; i++) {
			for (int j = i + 1; j < size; j++) {
				fpr.setValueSymmetrically(i, j, RANDOM.nextInt((int) DISPLAY_SCALE + 1) / DISPLAY_SCALE);
			}
		}
		return fpr;
	}
}
