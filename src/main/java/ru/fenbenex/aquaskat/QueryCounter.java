/*
 * Hands out a running four-digit uppercase hex number from one shared counter.
 */
package ru.fenbenex.aquaskat;

import android.content.Context;

public class QueryCounter {
	
	private static QueryCounter QueryCounterInstance;   

	private static int number;

    static public QueryCounter getInstance(Context context) {
    	
    	if (QueryCounterInstance == null) {
			QueryCounterInstance = new QueryCounter();	    	
	    	number = 0;
    	}
    	
    	return QueryCounterInstance;
    }
    
    synchronized public String get_next_number(){
    	number++;
    	if (number == 0x10000) number = 1;
    	// Values run from 1 to FFFF, then wrap to 1. ORing with 0x10000 pads the number to four
    	// digits: 10 gives "1000a", and dropping the first digit gives "000A".
    	return Integer.toHexString(number | 0x10000).substring(1).toUpperCase();    	    	
    }
}
