/*
 * A Callback that maps one value to another through transform.
 */
package functions;

import base.Callback;

public interface Transformer extends Callback
{
    Object transform(Object value);
}
