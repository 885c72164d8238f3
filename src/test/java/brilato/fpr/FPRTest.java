/*
 * Checks that a random six-alternative relation, after one symmetric edit, keeps 0.5 on the
 * diagonal, every value within 0..1 and each pair (i, j) and (j, i) summing to 1.
 */
package brilato.fpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FPRTest {
	@Test
	public void randomAndSymmetricValuesStayReciprocalAndInRange() {
		FPR fpr = FPR.randomFPR(6);
		fpr.setValueSymmetrically(4, 1, 0.3);
		assertEquals(0.7, fpr.getValue(1, 4), 0);
		for (int i = 0; i < 6; i++) {
			assertEquals(0.5, fpr.getValue(i, i), 0);
			for (int j = 0; j < 6; j++) {
				assertTrue(fpr.getValue(i, j) >= 0 && fpr.getValue(i, j) <= 1);
				assertEquals(1, fpr.getValue(i, j) + fpr.getValue(j, i), 1e-9);
			}
		}
	}
}
