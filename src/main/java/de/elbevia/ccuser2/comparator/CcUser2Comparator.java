package de.elbevia.ccuser2.comparator;

import de.elbevia.ccuser2.persistence.dao.CcUser2DAO;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Maps sort-type constants to comparators. All comparators share one Collator built for the
 * default locale when the class loads.
 */
public class CcUser2Comparator {


	/**
	 * Constant for not sorting result-list
	 */
	public static final int DONT_SORT = 0;
	
	/**
	 * Constant for sorting result list by id
	 */
	public static final int SORT_BY_ID = 1;
	
	/**
	 * Constant for sorting resultlist by name
	 */
	public static final int SORT_BY_NAME = 2;

	private static final Collator collator = Collator.getInstance(Locale.getDefault());
	
	
	/**
	 * Returns the correct comparator for the requested sort type
	 * @param sort The sort paramter
	 * @return The comparator or null if the sort enum didn't match any of the existing ones
	 */
	public static Comparator<CcUser2DAO> getSortedListComparator(int sort) {
	  
		// DONT_SORT and unknown values both return null, so callers must check for null before
		// sorting.
		switch (sort) {

		case DONT_SORT:
			return null;
			
		case SORT_BY_ID:
			return getSortedListByIdComparator();
		case SORT_BY_NAME:
			return getSortedListByNameComparator();	
			
		default:
			return null;
		}
		
	}
	
	/**
	 * Returns a comparator that compares ccuser2-objects by id ("id" is CcUser2DAO.getKey)
	 * @return Comparator for comparing ids on CcUser2DAOs
	 */
	private static Comparator<CcUser2DAO> getSortedListByIdComparator() {
		
        Comparator<CcUser2DAO> comparator = new Comparator<CcUser2DAO>() {

        	@Override
        	public int compare(CcUser2DAO o1, CcUser2DAO o2) {
				// A null entry sorts before any non-null entry.
				if (o1==null) {
					return -1;
				}
				if (o2==null) {
					return 1;
				}
				// Objects that are equal give 0 without collation. Otherwise keys are ordered by
				// the default-locale collator, which can differ from String.compareTo, for example
				// on case.
				if (o1.equals(o2)) {
					// equal
					return 0;
				} else {
					// different
					return collator.compare(o1.getKey(),o2.getKey());
				}        		
        	}
		};
        
		return comparator;

	}

	/**
	 * Returns a comparator that compares ccuser2-objects by name
	 * @return Comparator for comparing names on CcUser2DAOs
	 */
	private static Comparator<CcUser2DAO> getSortedListByNameComparator() {
		
		Comparator<CcUser2DAO> comparator = new Comparator<CcUser2DAO>() {

        	@Override
        	public int compare(CcUser2DAO o1, CcUser2DAO o2) {
				if (o1==null) {
					return -1;
				}
				if (o2==null) {
					return 1;
				}

				// Same rule as the id comparator, but names are collated instead of keys.
				if (o1.equals(o2)) {
					// equal
					return 0;
				} else {
					// different
					return collator.compare(o1.getName(),o2.getName());
				}
        	}
		};
        
		return comparator;

	}	
	
	/**
	 * Returns a comparator that compares id strings
	 * @return Comparator for comparing ids
	 */
	public static Comparator<String> getSortedByIdComparator() {
	  
		Comparator<String> comparator = new Comparator<String>() {

        	@Override
        	public int compare(String o1, String o2) {
				if (o1==null) {
					return -1;
				}
				if (o2==null) {
					return 1;
				}
				// Equal strings give 0 without calling the collator.
				if (o1.equals(o2)) {
					// equal
					return 0;
				} else {
					// different
					return collator.compare(o1,o2);
				}        		
        	}
		};
        
		return comparator;
	  
	}
	
	
	
}
