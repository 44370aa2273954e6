/*
 * A Callback subtype that adds no methods of its own.
 */
package functions;

import base.Callback;

public interface Action extends Callback
{

}
