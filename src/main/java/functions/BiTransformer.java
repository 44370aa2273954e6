/*
 * A Callback that merges two values into one result through combine.
 */
package functions;

import base.Callback;

public interface BiTransformer extends Callback
{
    Object combine(Object a, Object b);
}
