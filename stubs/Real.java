/**
 * Stand-in for the fixed-point Real number library that PyramidCanvas was written against, which no
 * registry serves. It holds the members that PyramidCanvas calls, computed with Java's double. Each
 * operation changes this Real.
 */
public class Real {

	private double value;

	public Real(int i) {
		value = i;
	}

	public Real(String s) {
		value = Double.parseDouble(s);
	}

	public Real(Real r) {
		value = r.value;
	}

	public void add(Real r) {
		value += r.value;
	}

	public void sub(Real r) {
		value -= r.value;
	}

	public void mul(Real r) {
		value *= r.value;
	}

	public void div(Real r) {
		value /= r.value;
	}

	public void sqrt() {
		value = Math.sqrt(value);
	}

	/** Drops the fraction, rounding toward zero. */
	public void trunc() {
		value = (long) value;
	}

	/** Keeps the fraction only, with the sign of the number. */
	public void frac() {
		value -= (long) value;
	}

	public int toInteger() {
		return (int) value;
	}

	public boolean equalTo(Real r) {
		return value == r.value;
	}

	public boolean lessThan(Real r) {
		return value < r.value;
	}

	public boolean lessEqual(Real r) {
		return value <= r.value;
	}

	public boolean greaterEqual(Real r) {
		return value >= r.value;
	}
}
