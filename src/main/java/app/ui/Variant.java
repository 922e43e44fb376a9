/*
 * Every constructor and setter calls clear first, so only the field matching type holds a set
 * value and the rest keep their reset values. Getters check type and throw ClassCastException on a
 * mismatch. Float has no getter or setter and long has no setter, so callers assign floatValue or
 * lValue and type directly, as readPref does.
 */
package app.ui;

/*
 * Holds a single typed value: boolean, float, int, long or string.
 */
public final class Variant {
	public boolean bValue;
	public float floatValue;
	public int nValue;
	public long lValue;
	public String sValue;
	public int type;

	/*
	 * 0 - not used
	 * 1 - boolean
	 * 2 - float
	 * 3 - integer
	 * 4 - long integer
	 * 5 - string
	 */
	public Variant() {
		super();
		clear();
	}

	public Variant(boolean bValue) {
		super();
		clear();
		this.bValue = bValue;
		this.type = 1;
	}

	public Variant(float floatValue) {
		super();
		clear();
		this.floatValue = floatValue;
		this.type = 2;
	}

	public Variant(int nValue) {
		super();
		clear();
		this.nValue = nValue;
		this.type = 3;
	}

	public Variant(String sValue) {
		super();
		clear();
		this.sValue = sValue;
		this.type = 5;
	}

	public void setBool(boolean value) {
		clear();
		this.bValue = value;
		this.type = 1;
	}

	public void setInt(int value) {
		clear();
		this.nValue = value;
		this.type = 3;
	}

	public void setString(String value) {
		clear();
		this.sValue = value;
		this.type = 5;
	}

	public final void clear() {
		bValue = false;
		floatValue = 0.0f;
		nValue = 0;
		lValue = 0L;
		sValue = "";
		type = 0;
	}

	public boolean getBool() {
		// For example new Variant(5) has type 3, so getLong throws even though a number was
		// stored; only getInt returns it.
		if (type != 1) throw new ClassCastException("bValue is empty");
		return bValue;
	}
	public long getLong() {
		if (type != 4) throw new ClassCastException("lValue is empty");
		return lValue;
	}
	
	public int getInt() {
		if (type != 3) throw new ClassCastException("nValue is empty");
		return nValue;
	}
	
	public String getString() {
		if (type != 5) throw new ClassCastException("sValue is empty");
		return sValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Variant other = (Variant) obj;
		// Fields outside the current type are compared too; values built through the constructors
		// and setters match there because clear resets those fields.
		if (type != other.type) return false;
		if (bValue != other.bValue) return false;
		// Comparing bits makes NaN equal to itself and tells 0.0f from -0.0f, unlike ==.
		if (Float.floatToIntBits(floatValue) != Float.floatToIntBits(other.floatValue)) return false;
		if (nValue != other.nValue) return false;
		if (lValue != other.lValue) return false;
		if (sValue == null) {
			if (other.sValue != null) return false;
		} else if (!sValue.equals(other.sValue)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + type;
		// 1231 and 1237 are the constants Boolean.hashCode uses; the long is folded from its two
		// halves as Long.hashCode does.
		result = prime * result + (bValue ? 1231 : 1237);
		result = prime * result + Float.floatToIntBits(floatValue);
		result = prime * result + nValue;
		result = prime * result + (int) (lValue ^ (lValue >>> 32));
		result = prime * result + (sValue == null ? 0 : sValue.hashCode());
		return result;
	}

}
