// Stand-in for the support library's ArraySet, which no registry serves at this age: a plain Set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
