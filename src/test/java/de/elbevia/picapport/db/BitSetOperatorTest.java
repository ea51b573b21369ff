/*
 * operateOn joins two bit sets with OR, AND or NOT, where NOT clears from the first set the bits
 * of the second. It changes the first argument in place and returns it. A null first term yields a
 * copy of the second, and a null second term counts as empty. A BitSetOperator object holds a
 * first term and an operator for later use.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

class BitSetOperatorTest {

	private static BitSet bits(int... positions) {
		BitSet b = new BitSet();
		for (int p : positions) {
			b.set(p);
		}
		return b;
	}

	@Test
	void firstArgumentIsChangedInPlace() {
		// DbWrapper.executeOccurancesQuery ignores the result and relies on this.
		BitSet a = bits(1);
		// {1} OR {2,3} gives {1,2,3}, held in a itself.
		BitSet result = BitSetOperator.operateOn(a, bits(2, 3), BitSetOperator.Operator.OR);
		assertSame(a, result);
		assertEquals(bits(1, 2, 3), a);
		// a is now {1,2,3}; NOT {2,3} leaves {1}.
		assertEquals(bits(1), BitSetOperator.operateOn(a, bits(2, 3), BitSetOperator.Operator.NOT));
		assertEquals(bits(), BitSetOperator.operateOn(bits(1), bits(2), BitSetOperator.Operator.AND));
	}

	@Test
	void withoutFirstTermTheResultIsACopyOfTheSecond() {
		BitSet marked = bits(4, 5);
		BitSet result = BitSetOperator.operateOn(null, marked, BitSetOperator.Operator.AND);
		// Clearing bit 4 of the result leaves marked as it was, which proves the result is a copy.
		result.clear(4);
		assertEquals(bits(4, 5), marked);
		// With both terms null the result is an empty set, not null.
		assertTrue(BitSetOperator.operateOn(null, null, BitSetOperator.Operator.OR).isEmpty());
	}

	@Test
	void missingSecondTermCountsAsEmpty() {
		assertEquals(bits(), BitSetOperator.operateOn(bits(1), null, BitSetOperator.Operator.AND));
		// AND with an empty set leaves nothing, while NOT with an empty set removes nothing.
		assertEquals(bits(1), BitSetOperator.operateOn(bits(1), null, BitSetOperator.Operator.NOT));
	}

	@Test
	void closedGroupIsJoinedWithTheSavedOperator() {
		BitSetOperator group = new BitSetOperator(bits(1, 2, 3), BitSetOperator.Operator.NOT);
		// The saved {1,2,3} NOT {2,3} gives {1}.
		assertEquals(bits(1), group.operateOn(bits(2, 3)));
	}
}
