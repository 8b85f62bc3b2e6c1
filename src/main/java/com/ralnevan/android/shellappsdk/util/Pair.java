/*
 * Holds two values of any types in public mutable fields, with value equality that treats two
 * nulls as equal.
 */
package com.ralnevan.android.shellappsdk.util;

/**
 * class which keeps two objects of any classes
 */
public class Pair<A,B>
{
	public A first;
    public B second;

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }
    
    public A getFirst()
    {
    	return first;
    }
    
    public B getSecond()
    {
    	return second;
    }

    @Override
    public String toString() {
        return "Pair[" + first + "," + second + "]";
    }

    /**
     * A null obj1 matches only a null obj2, which avoids calling equals on null.
     */
    private static boolean equalsNullSafe(Object obj1, Object obj2) {
        return (obj1 == null && obj2 == null) ||
                (obj1 != null && obj1.equals(obj2));
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof Pair)
                && (equalsNullSafe(first, ((Pair<?,?>)obj).first))
                && (equalsNullSafe(second, ((Pair<?,?>)obj).second)));
    }

    @Override
    public int hashCode() {
        // The offsets separate the null cases, so (x, null) and (null, x) hash differently; with
        // hashes 3 and 4 the result is 3*17+4 = 55. Changing a field after using the pair as a
        // hash key changes this value.
        return first == null ? (second == null ? 0 : second.hashCode() + 1)
            : (second == null ? first.hashCode() + 2 : first.hashCode() * 17 + second.hashCode());
    }

}
