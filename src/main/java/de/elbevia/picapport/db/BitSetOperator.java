package de.elbevia.picapport.db;

import java.util.Arrays;
import java.util.BitSet;

import net.brarara.util.GenLog;

/**
 * Combines the photo bit sets of a query. An instance keeps the bits built before an opening
 * bracket together with the operator that was pending there, and applies both when the bracket
 * closes.
 */
public class BitSetOperator {

	public enum Operator {
		AND, OR, NOT
	}

	private final BitSet savedBits;
	private final Operator pendingOp;

	/**
	 * @param savedBits bits built before the group, may be null when the group is the first term
	 * @param pendingOp operator that joins the group to the saved bits
	 */
	public BitSetOperator(BitSet savedBits, Operator pendingOp) {
		this.savedBits = savedBits;
		this.pendingOp = pendingOp;
	}

	/**
	 * Applies the saved operator to the saved bits and the bits of the closed group.
	 *
	 * @param groupBits bits of the group
	 * @return the combined bits
	 */
	public BitSet operateOn(BitSet groupBits) {
		// Changes savedBits in place. When savedBits is null, the result is a copy of groupBits
		// and pendingOp is not used.
		return operateOn(savedBits, groupBits, pendingOp);
	}

	/**
	 * Combines a and b. a is changed in place and returned. A null a means that there is no term
	 * yet: the result is then a copy of b, so later in-place operations never change the caller's
	 * set. A null b counts as an empty set.
	 *
	 * @param a left side, changed in place, may be null
	 * @param b right side, never changed, may be null
	 * @param op operator
	 * @return the result, which is a itself unless a is null
	 */
	public static BitSet operateOn(BitSet a, BitSet b, Operator op) {
		if (a == null) {
			// A copy, so later in-place operations on the result never alias b. The operator is
			// ignored here, so a NOT as the first term gives b itself.
			return (b == null) ? new BitSet() : (BitSet) b.clone();
		}
		if (b == null) {
			// AND with an empty set empties a; OR and NOT leave it unchanged.
			if (op == Operator.AND) {
				a.clear();
			}
			return a;
		}
		switch (op) {
		case AND:
			a.and(b);
			break;
		case OR:
			a.or(b);
			break;
		case NOT:
			// NOT means "a and not b", not a complement. Example: a={1,2,3}, b={2} gives {1,3}.
			a.andNot(b);
			break;
		}
		return a;
	}

	/**
	 * Writes a debug line for one step of the query.
	 */
	public static void log(Operator op, String what, Object... params) {
		GenLog.dumpDebugMessage("BitSetOperator: " + op + " " + what
				+ ((params != null && params.length > 0) ? " " + Arrays.toString(params) : ""));
	}
}
