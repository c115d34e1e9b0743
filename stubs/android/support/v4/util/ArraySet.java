// Stand-in for android.support.v4.util.ArraySet of the old Android support library (not served here):
// a plain java.util.Set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
